/*
 * Owns a HandlerThread named Tracker and posts work to it. Each task is wrapped, so anything it
 * throws goes to the exception listeners instead of the thread.
 */
package dispatch;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** One worker thread that runs the tracker's work in order. */
public final class DefaultDispatcher {
    public static final class Worker extends HandlerThread {
        public volatile Handler handler;

        Worker() {
            super("Tracker");
        }
    }

    public final List<UncaughtExceptionListener> exceptionListeners = new CopyOnWriteArrayList<>();
    public final Worker worker = new Worker();

    public DefaultDispatcher() {
        worker.start();
        // getLooper waits until the started thread has its looper, so the handler is ready when
        // the constructor returns; volatile makes it visible to threads that post.
        worker.handler = new Handler(worker.getLooper());
    }

    public void post(Runnable runnable) {
        worker.handler.post(new GuardedRunnable(this, runnable));
    }
}
