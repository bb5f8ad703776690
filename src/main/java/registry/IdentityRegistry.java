/*
 * The source of identity values that DefaultPermissionSource merges into every body.
 */
package registry;

public interface IdentityRegistry {
    json.JsonObject identities();
}
