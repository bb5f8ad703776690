/*
 * On first load, creates and saves a random install id, a random device id and the install time,
 * using the presence of install.id to tell a first load. Later loads read the same values back, so
 * they stay fixed across launches. After that the ids and time are read-only; only the instant-app
 * flag changes, and it is written through.
 */
package statestore;

import android.content.SharedPreferences;

import java.util.UUID;

/** Install and device ids and install time, made and saved on the first load. */
public final class DefaultInstallState {
    private final SharedPreferences preferences;
    private final String deviceId;
    private final long installTimeMillis;
    private boolean instantApp;
    public final String installId;

    DefaultInstallState(SharedPreferences preferences, long timestamp) {
        this.preferences = preferences;
        // Only install.id is checked, so a file that has the other two keys but not install.id
        // gets them replaced.
        if (!preferences.contains("install.id")) {
            DefaultStateStore.write(preferences, "install.id", UUID.randomUUID().toString());
            DefaultStateStore.write(preferences, "install.device_id", UUID.randomUUID().toString());
            // write() uses apply(), which updates the in-memory preferences at once, so the reads
            // below see the new values during the same load.
            DefaultStateStore.write(preferences, "install.time", timestamp);
        }
        installId = preferences.getString("install.id", null);
        deviceId = preferences.getString("install.device_id", null);
        installTimeMillis = preferences.getLong("install.time", timestamp);
        instantApp = preferences.getBoolean("install.instant_app", false);
    }

    public String deviceId() {
        return deviceId;
    }

    public String deviceIdOverride() {
        // Read from preferences on every call rather than cached; null when never set.
        return preferences.getString("install.device_id_override", null);
    }

    public long installTimeMillis() {
        return installTimeMillis;
    }

    public synchronized boolean wasInstantApp() {
        return instantApp;
    }

    public synchronized void setInstantApp(boolean instantApp) {
        this.instantApp = instantApp;
        DefaultStateStore.write(preferences, "install.instant_app", instantApp);
    }
}
