/*
 * Owns the tracker's persisted state and its send queues. The constructor hands load() the
 * context, the dispatcher and the file name, and onLoad builds the five state sections from the
 * given preferences. The sections are volatile and stay null until onLoad has run. The six
 * PayloadQueue instances are in-memory only; nothing here writes them to preferences. The static
 * readObject and write helpers are the shared persistence path every section uses.
 */
package statestore;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;

/** The state kept in one SharedPreferences file; every setter writes through to it. */
public final class DefaultStateStore extends storage.BaseStore implements StateStore {
    /**
     * Kept for onLoad, which gives it to DefaultInstallState as the install time on first load.
     */
    private final long timestamp;
    private final tracking.PayloadQueue sessions = new tracking.PayloadQueue();
    private final tracking.PayloadQueue payloads = new tracking.PayloadQueue();
    private final tracking.PayloadQueue attribution = new tracking.PayloadQueue();
    private final tracking.PayloadQueue deeplinks = new tracking.PayloadQueue();
    private final tracking.PayloadQueue pushTokens = new tracking.PayloadQueue();
    private final tracking.PayloadQueue network = new tracking.PayloadQueue();
    private volatile ConsentState consent;
    private volatile DataState data;
    private volatile InitState init;
    private volatile DefaultInstallState install;
    private volatile ProfileState profile;

    public DefaultStateStore(Context context, dispatch.DefaultDispatcher dispatcher, long timestamp) {
        // Assigned before load() so that onLoad sees it whenever it runs.
        this.timestamp = timestamp;
        load(context, dispatcher, "tracker_state");
    }

    @Override
    protected void onLoad(SharedPreferences preferences) {
        consent = new ConsentState(preferences);
        data = new DataState(preferences);
        init = new InitState(preferences);
        install = new DefaultInstallState(preferences, timestamp);
        profile = new ProfileState(preferences);
    }

    static json.JsonObject readObject(SharedPreferences preferences, String key) {
        try {
            // A missing key reads as "{}", an empty object. Unparsable text is replaced by a fresh
            // empty object instead of throwing.
            return json.JsonMap.parse(preferences.getString(key, "{}"));
        } catch (JSONException e) {
            return json.JsonMap.create();
        }
    }

    static void write(SharedPreferences preferences, String key, Object value) {
        final SharedPreferences.Editor editor = preferences.edit();
        // Booleans, longs and ints keep their SharedPreferences types. Anything else, JSON objects
        // included, is stored as its toString() text, and null goes through putString(null), which
        // removes the key.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, value == null ? null : value.toString());
        // apply() updates memory at once and writes to disk in the background.
        editor.apply();
    }

    public ConsentState consent() {
        return consent;
    }

    public DataState data() {
        return data;
    }

    public InitState init() {
        return init;
    }

    public DefaultInstallState install() {
        return install;
    }

    public ProfileState profile() {
        return profile;
    }

    public tracking.PayloadQueue sessions() {
        return sessions;
    }

    public tracking.PayloadQueue payloads() {
        return payloads;
    }

    public tracking.PayloadQueue attribution() {
        return attribution;
    }

    public tracking.PayloadQueue deeplinks() {
        return deeplinks;
    }

    public tracking.PayloadQueue pushTokens() {
        return pushTokens;
    }

    public tracking.PayloadQueue network() {
        return network;
    }
}
