/*
 * Marker type for event data stores, which DefaultEventDataStore implements.
 */
package eventdata;

public interface EventDataStore {
}
