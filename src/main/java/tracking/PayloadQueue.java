/*
 * In-memory list of payloads with change listeners. add and remove change the list under the
 * queue's monitor, then notify every listener outside it with the queue and the change type.
 */
package tracking;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The payloads waiting to be sent, in memory. */
public final class PayloadQueue {
    private final List<payloads.Payload> payloads = new ArrayList<>();
    /**
     * Copy-on-write, so a listener can be added while a notification is iterating.
     */
    private final List<PayloadQueueListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(PayloadQueueListener listener) {
        listeners.add(listener);
    }

    public void add(payloads.Payload payload) {
        synchronized (this) {
            payloads.add(payload);
        }
        for (PayloadQueueListener listener : listeners) listener.onPayloadQueueChanged(this, changes.ChangeType.Add);
    }

    public void remove(payloads.Payload payload) {
        synchronized (this) {
            payloads.remove(payload);
        }
        // Listeners are notified even when the payload was not in the list.
        for (PayloadQueueListener listener : listeners) listener.onPayloadQueueChanged(this, changes.ChangeType.Remove);
    }
}
