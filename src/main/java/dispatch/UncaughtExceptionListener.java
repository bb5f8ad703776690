/*
 * Receives failures caught by GuardedRunnable, together with the worker thread that ran the task.
 */
package dispatch;

import androidx.annotation.NonNull;

public interface UncaughtExceptionListener {
    void onUncaughtException(@NonNull Thread thread, @NonNull Throwable throwable);
}
