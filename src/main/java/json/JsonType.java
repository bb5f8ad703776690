/*
 * The scalar kinds that JsonPrimitive.type() reports. Objects and arrays have no entry.
 */
package json;

public enum JsonType {
    String, Number, Boolean
}
