/*
 * Keeps the URL rotation position and the last init reply for one SharedPreferences file. The
 * constructor reads the init.* keys once. Each setter updates its field and writes the same key
 * through DefaultStateStore.write, so the field and the stored value change together. The stored
 * reply is parsed into an InitResponse, and hasResponse tells a real stored reply apart from the
 * empty-object placeholder used when none was stored.
 */
package statestore;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** The URL rotation state and the stored init response. */
public final class InitState {
    private final SharedPreferences preferences;
    private init.InitResponse response;
    /**
     * False when nothing was stored or the stored text failed to parse; response then wraps an
     * empty JSON object.
     */
    private boolean hasResponse;
    public int rotationId;
    public int rotationIndex;
    public boolean rotationComplete;

    InitState(SharedPreferences preferences) {
        this.preferences = preferences;
        rotationId = preferences.getInt("init.rotation_id", 0);
        rotationIndex = preferences.getInt("init.rotation_index", 0);
        rotationComplete = preferences.getBoolean("init.rotation_complete", false);
        final String stored = preferences.getString("init.response", null);
        try {
            // A missing reply is parsed as "{}" so that response always holds an object, even
            // before any reply arrives.
            response = new init.InitResponse(new JSONObject(stored == null ? "{}" : stored));
            hasResponse = stored != null;
        } catch (JSONException e) {
            response = new init.InitResponse(new JSONObject());
        }
    }

    public synchronized void setRotationId(int rotationId) {
        this.rotationId = rotationId;
        DefaultStateStore.write(preferences, "init.rotation_id", rotationId);
    }

    public synchronized void setRotationIndex(int rotationIndex) {
        this.rotationIndex = rotationIndex;
        DefaultStateStore.write(preferences, "init.rotation_index", rotationIndex);
    }

    public synchronized void setRotationComplete(boolean rotationComplete) {
        this.rotationComplete = rotationComplete;
        DefaultStateStore.write(preferences, "init.rotation_complete", rotationComplete);
    }

    public synchronized init.InitResponse response() {
        return response;
    }

    public synchronized boolean hasResponse() {
        return hasResponse;
    }

    /** A reply that is not a JSON object throws and changes nothing. */
    public synchronized void setResponse(String body) throws JSONException {
        response = new init.InitResponse(new JSONObject(body));
        hasResponse = true;
        // The raw body is stored as received, and the constructor parses it again on the next
        // load.
        DefaultStateStore.write(preferences, "init.response", body);
    }

    public synchronized boolean isDisabled() {
        // Reads the current reply, so the result follows the last successful setResponse.
        return response.general.disabled;
    }
}
