/*
 * Callbacks that name the store and the key that changed; DataPointStore posts onDataPointSet on
 * the worker thread.
 */
package datapoints;

import androidx.annotation.NonNull;

public interface DataPointListener {
    void onDataPointSet(@NonNull DataPointSource provider, @NonNull String key);

    void onDataPointRemoved(@NonNull DataPointSource provider, @NonNull String key);
}
