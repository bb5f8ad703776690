/*
 * Holds one event's JSON values in a final field.
 */
package events;

public final class EventData {
    public final json.JsonObject values;

    public EventData(json.JsonObject values) {
        this.values = values;
    }
}
