/*
 * Holds the event filters and the disabled flag, alongside one event metadata object and one
 * device data object. Each setter swaps in a whole list by reference under this object's lock and
 * keeps the caller's list itself. Later changes the caller makes to that list therefore show
 * through. The lists start empty and disabled starts false.
 */
package eventdata;

import java.util.ArrayList;
import java.util.List;

public final class DefaultEventDataStore implements EventDataStore {
    /**
     * Created once with the store and handed out by reference; each has its own lock.
     */
    private final MutableEventMetadata metadata = new MutableEventMetadata();
    private final MutableDeviceData deviceData = new MutableDeviceData();
    public List<String> allowKeys = new ArrayList<>();
    public List<String> denyKeys = new ArrayList<>();
    public List<String> profileDenyKeys = new ArrayList<>();
    public List<tracking.PayloadType> disabledPayloadTypes = new ArrayList<>();
    public List<tracking.PayloadType> profileDenyPayloadTypes = new ArrayList<>();
    public List<String> allowEvents = new ArrayList<>();
    public List<String> denyEvents = new ArrayList<>();
    public boolean disabled;

    public MutableEventMetadata metadata() {
        return metadata;
    }

    public MutableDeviceData deviceData() {
        return deviceData;
    }

    public synchronized void setAllowKeys(List<String> allowKeys) {
        this.allowKeys = allowKeys;
    }

    public synchronized void setDenyKeys(List<String> denyKeys) {
        this.denyKeys = denyKeys;
    }

    public synchronized void setProfileDenyKeys(List<String> profileDenyKeys) {
        this.profileDenyKeys = profileDenyKeys;
    }

    public synchronized void setDisabledPayloadTypes(List<tracking.PayloadType> disabledPayloadTypes) {
        this.disabledPayloadTypes = disabledPayloadTypes;
    }

    public synchronized void setProfileDenyPayloadTypes(List<tracking.PayloadType> profileDenyPayloadTypes) {
        this.profileDenyPayloadTypes = profileDenyPayloadTypes;
    }

    public synchronized void setAllowEvents(List<String> allowEvents) {
        this.allowEvents = allowEvents;
    }

    public synchronized void setDenyEvents(List<String> denyEvents) {
        this.denyEvents = denyEvents;
    }

    public synchronized void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
