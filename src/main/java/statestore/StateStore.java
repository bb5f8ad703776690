/*
 * Marker type with no members; SessionJob accepts one in its constructor.
 */
package statestore;

public interface StateStore {
}
