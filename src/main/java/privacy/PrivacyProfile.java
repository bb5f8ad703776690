/*
 * Parses a privacy profile from init-response JSON and keeps the parsed lists as given, without
 * copying.
 */
package privacy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A named set of keys and payload types that may not be sent while it is enabled. */
public final class PrivacyProfile {
    public final String name;
    public final List<String> denyKeys;
    public final List<tracking.PayloadType> denyPayloadTypes;

    public PrivacyProfile(String name, List<String> denyKeys, List<tracking.PayloadType> denyPayloadTypes) {
        this.name = name;
        this.denyKeys = denyKeys;
        this.denyPayloadTypes = denyPayloadTypes;
    }

    /** From {"name": ..., "deny_keys": [...], "deny_payload_types": [...]} */
    public static PrivacyProfile fromJson(JSONObject json) {
        final List<tracking.PayloadType> types = new ArrayList<>();
        final JSONArray names = json.optJSONArray("deny_payload_types");
        // valueOf throws IllegalArgumentException for a name that is not a PayloadType constant,
        // so one unknown type fails the whole parse. A missing array gives no types.
        for (int i = 0; names != null && i < names.length(); i++) types.add(tracking.PayloadType.valueOf(names.optString(i)));
        // Arrays.asList gives a fixed-size list, so later code cannot add keys to denyKeys.
        return new PrivacyProfile(json.optString("name"), Arrays.asList(init.InitResponse.strings(json.optJSONArray("deny_keys"))), types);
    }
}
