/*
 * Callbacks for start-state and app ad-tracking changes, which MutableInstanceState posts on the
 * worker thread.
 */
package app.session;

import android.app.Activity;

import androidx.annotation.NonNull;

public interface InstanceStateListener {
    void onStartStateChanged(boolean started);

    void onAdTrackingChanged(boolean limit);

    void onActivityResumed(@NonNull Activity activity);
}
