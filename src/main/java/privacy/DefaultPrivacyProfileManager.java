/*
 * Keeps two profile lists and a name-to-enabled map, and after every change rebuilds the union of
 * what the enabled profiles deny. The mutators are synchronized and call update() while holding
 * the lock. Listener callbacks are only posted to the dispatcher, so they run later and not under
 * this lock. Tracking counts as off whenever an enabled profile denies the Init payload type.
 */
package privacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Profiles from the init response and profiles the app registers, each off until enabled by name.
 * After each change it recomputes what the enabled profiles deny and posts what changed.
 */
public final class DefaultPrivacyProfileManager implements PrivacyProfileManager {
    private final dispatch.DefaultDispatcher dispatcher;
    private final List<PrivacyProfile> responseProfiles = new ArrayList<>();
    private final List<PrivacyProfile> registeredProfiles = new ArrayList<>();
    /**
     * Keyed by profile name, so one entry switches on every profile with that name in both lists.
     * A name that was never set counts as off.
     */
    private final Map<String, Boolean> enabled = new HashMap<>();
    public final List<PrivacyProfileListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * update() replaces these lists with new ones rather than editing them.
     */
    public List<String> denyKeys = new ArrayList<>();
    public List<tracking.PayloadType> denyPayloadTypes = new ArrayList<>();
    public boolean trackingEnabled = true;

    public DefaultPrivacyProfileManager(dispatch.DefaultDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Replaces the init response's profiles. */
    public synchronized void setProfiles(List<PrivacyProfile> profiles) {
        responseProfiles.clear();
        // The references are copied into this manager's list, so later changes to the caller's
        // list are not seen.
        responseProfiles.addAll(profiles);
        update();
    }

    public synchronized void registerProfile(PrivacyProfile profile) {
        registeredProfiles.add(profile);
        update();
    }

    public synchronized void setProfileEnabled(String name, boolean enabled) {
        this.enabled.put(name, enabled);
        update();
    }

    public synchronized List<String> denyKeys() {
        return denyKeys;
    }

    public synchronized List<tracking.PayloadType> denyPayloadTypes() {
        return denyPayloadTypes;
    }

    public synchronized boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    private void update() {
        final Set<String> keys = new LinkedHashSet<>();
        final Set<tracking.PayloadType> types = new LinkedHashSet<>();
        // Response profiles come first, then registered ones. LinkedHashSet keeps first-seen order
        // and drops repeats: enabled profiles denying [email, phone] and [phone, ip] give [email,
        // phone, ip].
        final List<PrivacyProfile> profiles = new ArrayList<>(responseProfiles);
        profiles.addAll(registeredProfiles);
        for (PrivacyProfile profile : profiles) {
            if (!Boolean.TRUE.equals(enabled.get(profile.name))) continue;
            keys.addAll(profile.denyKeys);
            types.addAll(profile.denyPayloadTypes);
        }
        final boolean trackingOn = !types.contains(tracking.PayloadType.Init);
        // The lists are compared as sets, so a change of order alone does not count as a change.
        final boolean profilesChanged = !keys.equals(new LinkedHashSet<>(denyKeys)) || !types.equals(new LinkedHashSet<>(denyPayloadTypes));
        final boolean trackingChanged = trackingOn != trackingEnabled;
        denyKeys = new ArrayList<>(keys);
        denyPayloadTypes = new ArrayList<>(types);
        trackingEnabled = trackingOn;
        // One callback is posted per listener for each kind of change. With two listeners and both
        // kinds changed, four callbacks are posted.
        for (PrivacyProfileListener listener : listeners) {
            if (profilesChanged) dispatcher.post(listener::onPrivacyProfilesChanged);
            if (trackingChanged) dispatcher.post(listener::onTrackingStateChanged);
        }
    }
}
