package registry;

/** Told of identity changes; nothing in this project reports one. */
public interface IdentityRegistryListener {
}
