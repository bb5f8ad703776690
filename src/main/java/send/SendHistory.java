/*
 * Per-type send counts kept in a JsonMap keyed by type name. A type never sent counts 0, because
 * optInt defaults to 0.
 */
package send;

public final class SendHistory {
    public final json.JsonMap counts;

    public SendHistory() {
        this((json.JsonMap) json.JsonMap.create());
    }

    public SendHistory(json.JsonMap counts) {
        this.counts = counts;
    }

    public synchronized int count(tracking.PayloadType type) {
        return counts.json.optInt(type.name());
    }

    public synchronized void add(tracking.PayloadType type) {
        counts.setLong(type.name(), count(type) + 1);
    }
}
