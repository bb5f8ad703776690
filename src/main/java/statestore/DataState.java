/*
 * Loads each value from preferences once, when the store loads, and keeps it in memory. Each
 * setter replaces the value and writes it back through DefaultStateStore.write. JSON values are
 * saved as text, and missing or unparsable text loads as an empty object, so the JSON getters
 * return non-null objects after load. Because the getters hand out live objects, editing one
 * changes memory only. The change reaches preferences only when the object is passed back through
 * its setter, as SendJob does with the send history.
 */
package statestore;

import android.content.SharedPreferences;

/** Values the app and the jobs keep; the JSON getters return the stored objects themselves. */
public final class DataState {
    private final SharedPreferences preferences;
    private json.JsonObject customDeviceIds;
    private boolean appLimitAdTracking;
    private json.JsonObject identityLinks;
    private send.SendHistory sendHistory;
    /**
     * identity, deeplink, installReferrer and lastClick have no setters, so nothing in this class
     * writes them back.
     */
    private final json.JsonObject identity;
    private final json.JsonObject deeplink;
    private final json.JsonObject installReferrer;
    public json.JsonObject eventValues;
    /**
     * Only setLastSentTime saves this value. SendJob sets it to the wall-clock time after each
     * successful send, and 0 means none has been saved.
     */
    public long lastSentTime;
    public final json.JsonObject lastClick;

    DataState(SharedPreferences preferences) {
        this.preferences = preferences;
        customDeviceIds = DefaultStateStore.readObject(preferences, "data.custom_device_ids");
        appLimitAdTracking = preferences.getBoolean("data.app_limit_ad_tracking", false);
        identityLinks = DefaultStateStore.readObject(preferences, "data.identity_links");
        // The cast holds because readObject always returns a JsonMap, whether parsed or freshly
        // created.
        sendHistory = new send.SendHistory((json.JsonMap) DefaultStateStore.readObject(preferences, "data.send_history"));
        identity = DefaultStateStore.readObject(preferences, "data.identity");
        deeplink = DefaultStateStore.readObject(preferences, "data.deeplink");
        installReferrer = DefaultStateStore.readObject(preferences, "data.install_referrer");
        eventValues = DefaultStateStore.readObject(preferences, "data.event_values");
        lastSentTime = preferences.getLong("data.last_sent_time", 0L);
        lastClick = DefaultStateStore.readObject(preferences, "data.last_click");
    }

    public synchronized json.JsonObject customDeviceIds() {
        return customDeviceIds;
    }

    public synchronized void setCustomDeviceIds(json.JsonObject customDeviceIds) {
        this.customDeviceIds = customDeviceIds;
        // Passing null stores null, which SharedPreferences treats as removal, so the next load
        // reads "{}" and yields an empty object.
        DefaultStateStore.write(preferences, "data.custom_device_ids", customDeviceIds);
    }

    public synchronized boolean isAppLimitAdTracking() {
        return appLimitAdTracking;
    }

    public synchronized void setAppLimitAdTracking(boolean appLimitAdTracking) {
        this.appLimitAdTracking = appLimitAdTracking;
        DefaultStateStore.write(preferences, "data.app_limit_ad_tracking", appLimitAdTracking);
    }

    public synchronized json.JsonObject identityLinks() {
        return identityLinks;
    }

    public synchronized void setIdentityLinks(json.JsonObject identityLinks) {
        this.identityLinks = identityLinks;
        DefaultStateStore.write(preferences, "data.identity_links", identityLinks);
    }

    public synchronized void setEventValues(json.JsonObject eventValues) {
        this.eventValues = eventValues;
        DefaultStateStore.write(preferences, "data.event_values", eventValues);
    }

    public synchronized void setLastSentTime(long lastSentTime) {
        this.lastSentTime = lastSentTime;
        DefaultStateStore.write(preferences, "data.last_sent_time", lastSentTime);
    }

    public synchronized send.SendHistory sendHistory() {
        return sendHistory;
    }

    public synchronized void setSendHistory(send.SendHistory sendHistory) {
        this.sendHistory = sendHistory;
        // Saves the counts map rather than the wrapper, so the next load can wrap it in a new
        // SendHistory.
        DefaultStateStore.write(preferences, "data.send_history", sendHistory.counts);
    }

    /**
     * Unsynchronized, because these fields are final and set only in the constructor.
     */
    public json.JsonObject identity() {
        return identity;
    }

    public json.JsonObject deeplink() {
        return deeplink;
    }

    public json.JsonObject installReferrer() {
        return installReferrer;
    }
}
