/*
 * Holds a scalar JSON value. type() reports anything that is neither a String nor a Boolean as
 * Number, including null.
 */
package json;

public final class JsonPrimitive implements JsonElement {
    public final Object value;

    public JsonPrimitive(Object value) {
        this.value = value;
    }

    public JsonType type() {
        if (value instanceof String) return JsonType.String;
        return value instanceof Boolean ? JsonType.Boolean : JsonType.Number;
    }

    public String asString() {
        return String.valueOf(value);
    }
}
