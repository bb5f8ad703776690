/*
 * The single hook SendJob uses to build a payload's body or refuse it.
 */
package permissions;

public interface PermissionSource {
    /** The JSON to send for payload, or null when it may not go. */
    json.JsonObject body(payloads.Payload payload);
}
