/*
 * Holds the profile values read from profile.values and persists each replacement through
 * setValues. identifier reads straight from the preferences on every call and is null when the key
 * is absent.
 */
package statestore;

import android.content.SharedPreferences;

public final class ProfileState {
    private final SharedPreferences preferences;
    public json.JsonObject values;

    ProfileState(SharedPreferences preferences) {
        this.preferences = preferences;
        values = DefaultStateStore.readObject(preferences, "profile.values");
    }

    public synchronized void setValues(json.JsonObject values) {
        this.values = values;
        DefaultStateStore.write(preferences, "profile.values", values);
    }

    public String identifier() {
        return preferences.getString("profile.identifier", null);
    }
}
