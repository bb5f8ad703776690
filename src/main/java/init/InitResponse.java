/*
 * Parses the init reply into nested read-only sections. Every lookup goes through section or the
 * opt methods. A missing key therefore gives an empty object or a default instead of an exception,
 * and each section class gets a non-null JSONObject.
 */
package init;

import privacy.PrivacyProfile;

import org.json.JSONArray;
import org.json.JSONObject;

/** The init reply, with defaults for every absent key. */
public final class InitResponse {
    public static final class General {
        public final String responseId;
        public final boolean disabled;

        General(JSONObject json) {
            // The null fallback leaves responseId null when the key is absent.
            responseId = json.optString("response_id", null);
            disabled = json.optBoolean("disabled", false);
        }
    }

    public static final class Gdpr {
        public final boolean applies;
        public final boolean consentRequired;

        Gdpr(JSONObject json) {
            // Both GDPR flags default to false.
            applies = json.optBoolean("applies", false);
            consentRequired = json.optBoolean("consent_required", false);
        }
    }

    public static final class Privacy {
        public final Gdpr gdpr;
        public final String[] allowKeys;
        public final String[] denyKeys;
        public final String[] allowEvents;
        public final String[] denyEvents;
        public final PrivacyProfile[] profiles;

        Privacy(JSONObject json) {
            gdpr = new Gdpr(section(json, "gdpr"));
            allowKeys = strings(json.optJSONArray("allow_keys"));
            denyKeys = strings(json.optJSONArray("deny_keys"));
            allowEvents = strings(json.optJSONArray("allow_events"));
            denyEvents = strings(json.optJSONArray("deny_events"));
            final JSONArray list = json.optJSONArray("profiles");
            // Keeps the array's length and order; an absent array gives no profiles.
            profiles = new PrivacyProfile[list == null ? 0 : list.length()];
            for (int i = 0; i < profiles.length; i++) profiles[i] = PrivacyProfile.fromJson(list.optJSONObject(i));
        }
    }

    /** A feature that is on unless the reply turns it off. */
    public static final class Feature {
        public final boolean enabled;
        public final boolean updatesEnabled;

        Feature(JSONObject json) {
            enabled = json.optBoolean("enabled", true);
            // updates_enabled also defaults to true, so a missing section turns on both the
            // feature and its updates.
            updatesEnabled = json.optBoolean("updates_enabled", true);
        }
    }

    public static final class Timer {
        public final double windowSeconds;
        public final json.JsonObject payloadSettings;

        Timer(JSONObject json) {
            // Defaults to 30 seconds when absent.
            windowSeconds = json.optDouble("window_seconds", 30.0);
            payloadSettings = new json.JsonMap(section(json, "payload_settings"));
        }
    }

    public static final class Data {
        public final json.JsonObject values;

        Data(JSONObject json) {
            values = new json.JsonMap(section(json, "values"));
        }
    }

    public final General general;
    public final Privacy privacy;
    public final Feature sessions;
    public final Feature push;
    public final Feature install;
    public final Feature attribution;
    public final Timer timer;
    public final Data data;

    public InitResponse(JSONObject json) {
        general = new General(section(json, "general"));
        privacy = new Privacy(section(json, "privacy"));
        sessions = new Feature(section(json, "sessions"));
        push = new Feature(section(json, "push"));
        install = new Feature(section(json, "install"));
        attribution = new Feature(section(json, "attribution"));
        timer = new Timer(section(json, "timer"));
        data = new Data(section(json, "data"));
    }

    /**
     * optJSONObject also returns null when the value is not an object, so a value of the wrong
     * type is treated like an absent section.
     */
    static JSONObject section(JSONObject json, String name) {
        final JSONObject section = json.optJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    /** The strings of a JSON array; an absent array gives none. */
    public static String[] strings(JSONArray json) {
        final String[] strings = new String[json == null ? 0 : json.length()];
        // optString coerces entries that are not strings to text, so an entry of 1 becomes "1".
        for (int i = 0; i < strings.length; i++) strings[i] = json.optString(i);
        return strings;
    }
}
