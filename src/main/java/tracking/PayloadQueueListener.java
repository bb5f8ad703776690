/*
 * Callback from PayloadQueue after each add or remove, given the queue and whether the change was
 * an Add or a Remove.
 */
package tracking;

import androidx.annotation.NonNull;

public interface PayloadQueueListener {
    void onPayloadQueueChanged(@NonNull PayloadQueue queue, @NonNull changes.ChangeType action);
}
