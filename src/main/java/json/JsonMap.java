/*
 * Wraps an org.json JSONObject behind JsonObject. Nested objects come back as JsonMap views or
 * deep copies, and scalars come back as JsonPrimitive. Deep copies are made by printing the object
 * to text and parsing that text again. copy(), merge() and setJsonElement() all rely on this so
 * that stored values share no structure with the caller. Every write goes through set(), which
 * unwraps JsonMap values and rethrows org.json failures as IllegalArgumentException.
 */
package json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A JsonObject over org.json; arrays are kept as they are but not exposed as elements. */
public final class JsonMap implements JsonObject {
    public final JSONObject json;

    public JsonMap(JSONObject json) {
        this.json = json;
    }

    public static JsonObject create() {
        return new JsonMap(new JSONObject());
    }

    public static JsonMap parse(String text) throws JSONException {
        return new JsonMap(new JSONObject(text));
    }

    @Override
    public JsonElement getJsonElement(String name, boolean copy) {
        final Object value = json.opt(name);
        if (value instanceof JSONObject) {
            final JsonMap map = new JsonMap((JSONObject) value);
            return copy ? map.copy() : map;
        }
        // JSONObject.NULL and arrays both map to null, so a caller cannot tell an explicit null or
        // an array from a missing key.
        return value == null || value == JSONObject.NULL || value instanceof JSONArray ? null : new JsonPrimitive(value);
    }

    /**
     * A JsonMap value is deep-copied before it is stored. A null element removes the key. Any
     * other element must be a JsonPrimitive, or the cast throws ClassCastException.
     */
    @Override
    public void setJsonElement(String name, JsonElement value) {
        set(name, value instanceof JsonMap ? ((JsonMap) ((JsonMap) value).copy()).json : value == null ? null : ((JsonPrimitive) value).value);
    }

    @Override
    public String getString(String name, String fallback) {
        final Object value = json.opt(name);
        return value instanceof String ? (String) value : fallback;
    }

    @Override
    public List<String> keys() {
        final List<String> keys = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    @Override
    public JsonObject copy() {
        try {
            // The text round trip rebuilds every nested object and array, so the copy shares
            // nothing with this map.
            return parse(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void merge(JsonObject other) {
        // Copying other first means the stored values are fresh objects that later edits to other
        // cannot reach. Keys from other overwrite the same keys here: for example, {"a":1,"b":2}
        // merged with {"b":3} becomes {"a":1,"b":3}.
        final JSONObject source = ((JsonMap) other.copy()).json;
        for (String key : other.keys()) set(key, source.opt(key));
    }

    @Override
    public JsonObject difference(JsonObject other) {
        // Values are compared by their String.valueOf text, and other must be a JsonMap. A key
        // absent here reads as "null", so it matches a JSONObject.NULL in other. For example, this
        // {"a":1} against other {"a":1,"b":2} gives {"b":2}.
        final JsonMap result = (JsonMap) create();
        final JSONObject source = ((JsonMap) other).json;
        for (String key : other.keys())
            if (!String.valueOf(source.opt(key)).equals(String.valueOf(json.opt(key)))) result.set(key, source.opt(key));
        // The result is copied, so it shares no nested objects with other.
        return result.copy();
    }

    @Override
    public void clear() {
        // keys() returns a separate list, so removing entries while looping over it does not
        // disturb the JSONObject's own key iterator.
        for (String key : keys()) json.remove(key);
    }

    public void setBoolean(String name, boolean value) {
        set(name, value);
    }

    public void setLong(String name, long value) {
        set(name, value);
    }

    /** Stores a plain value or a JsonMap; null removes. */
    public void set(String name, Object value) {
        try {
            // A JsonMap is stored as its inner JSONObject without copying, so later changes to
            // that map show up here too.
            json.put(name, value instanceof JsonMap ? ((JsonMap) value).json : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
