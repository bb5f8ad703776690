/*
 * Holds one item to send. Its type supplies the url that SendJob posts to, its timestamp becomes
 * the body's time, and its data is merged last into the body.
 */
package payloads;

public final class Payload {
    public final tracking.PayloadType type;
    public final long timestamp;
    public final json.JsonObject data;

    public Payload(tracking.PayloadType type, long timestamp, json.JsonObject data) {
        this.type = type;
        this.timestamp = timestamp;
        this.data = data;
    }
}
