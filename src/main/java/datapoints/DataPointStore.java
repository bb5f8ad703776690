/*
 * Keeps named JSON values under its own lock and tells listeners which key changed, through the
 * shared dispatcher.
 */
package datapoints;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Registered values; a set value is posted to the listeners registered at that moment. */
public final class DataPointStore implements DataPointSource {
    private final dispatch.DefaultDispatcher dispatcher;
    public final json.JsonObject values = json.JsonMap.create();
    public final List<DataPointListener> listeners = new CopyOnWriteArrayList<>();

    public DataPointStore(dispatch.DefaultDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public synchronized boolean hasValues() {
        return !values.keys().isEmpty();
    }

    public synchronized json.JsonObject copyValues() {
        return values.copy();
    }

    @Override
    public void set(String name, json.JsonElement value) {
        synchronized (this) {
            // Writing under the lock keeps hasValues and copyValues from seeing a half-done
            // update.
            values.setJsonElement(name, value);
        }
        // Posting happens outside the lock and sends only the key, so a listener that reads the
        // value later sees whatever is stored when it runs. Setting the same value again still
        // notifies.
        for (DataPointListener listener : listeners) dispatcher.post(() -> listener.onDataPointSet(this, name));
    }
}
