/*
 * A marker type shared by JsonObject and JsonPrimitive, so either one can be stored under a key.
 */
package json;

public interface JsonElement {
}
