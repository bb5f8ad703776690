/*
 * The map-like JSON API used by the store, registry and permission code. JsonMap casts JsonObject
 * arguments to JsonMap in merge() and difference().
 */
package json;

import java.util.List;

public interface JsonObject extends JsonElement {
    /** The value under name, a copy of it when copy is true; null when absent or an array. */
    JsonElement getJsonElement(String name, boolean copy);

    void setJsonElement(String name, JsonElement value);

    /** The value under name when it is a string, else fallback. */
    String getString(String name, String fallback);

    List<String> keys();

    JsonObject copy();

    /**
     * Copies other's entries in and replaces any values under the same keys.
     */
    void merge(JsonObject other);

    /** The entries of other that this lacks or holds with another value. */
    JsonObject difference(JsonObject other);

    void clear();
}
