/*
 * Each payload kind carries process-wide mutable send settings. applySettings fills url and
 * rotationSchedule from a settings object, locking each constant while it writes; the rotation
 * fields are left for other code to set.
 */
package tracking;

import org.json.JSONObject;

/** The kinds of payload, each with the URL it is sent to and its URL rotation. */
public enum PayloadType {
    Init, Event, IdentityLink, SessionBegin, SessionEnd, PushTokenAdd, PushTokenRemove, Update, GetAttribution;

    public String url;
    public int rotationId;
    public int rotationIndex;
    public boolean rotationComplete;
    public rotation.RotationSchedule rotationSchedule;

    /** For each type named in settings, {"url": ..., "rotation": [...]} sets its URL and rotation schedule. */
    public static void applySettings(json.JsonObject settings) {
        for (PayloadType type : values()) {
            // The cast requires settings to be a JsonMap; types missing from it keep their earlier
            // values.
            final JSONObject setting = ((json.JsonMap) settings).json.optJSONObject(type.name());
            if (setting == null) continue;
            synchronized (type) {
                // A setting without "url" sets the URL to null.
                type.url = setting.optString("url", null);
                type.rotationSchedule = new rotation.RotationSchedule(setting.optJSONArray("rotation"));
            }
        }
    }
}
