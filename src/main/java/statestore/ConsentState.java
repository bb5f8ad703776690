/*
 * The consent answer and its time, loaded from preferences once and written through on every set.
 * When nothing was saved, status is NOT_ANSWERED and time is 0.
 */
package statestore;

import android.content.SharedPreferences;

public final class ConsentState {
    private final SharedPreferences preferences;
    private privacy.ConsentStatus status;
    /**
     * Only setTimeMillis saves; assigning this field changes the in-memory value alone.
     */
    public long timeMillis;

    ConsentState(SharedPreferences preferences) {
        this.preferences = preferences;
        // A stored name that is not a ConsentStatus constant makes valueOf throw, and construction
        // fails.
        status = privacy.ConsentStatus.valueOf(preferences.getString("consent.status", privacy.ConsentStatus.NOT_ANSWERED.name()));
        timeMillis = preferences.getLong("consent.time", 0L);
    }

    public synchronized privacy.ConsentStatus status() {
        return status;
    }

    public synchronized void setStatus(privacy.ConsentStatus status) {
        this.status = status;
        DefaultStateStore.write(preferences, "consent.status", status.name());
    }

    public synchronized void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
        DefaultStateStore.write(preferences, "consent.time", timeMillis);
    }
}
