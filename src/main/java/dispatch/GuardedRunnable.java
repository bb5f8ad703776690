/*
 * Wraps each dispatcher task so that failures are reported instead of escaping onto the worker
 * thread.
 */
package dispatch;

/** Runs a runnable and hands anything it throws to the dispatcher's exception listeners. */
public final class GuardedRunnable implements Runnable {
    private final DefaultDispatcher dispatcher;
    private final Runnable runnable;

    public GuardedRunnable(DefaultDispatcher dispatcher, Runnable runnable) {
        this.dispatcher = dispatcher;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        try {
            runnable.run();
        } catch (Throwable throwable) {
            for (UncaughtExceptionListener listener : dispatcher.exceptionListeners)
                listener.onUncaughtException(Thread.currentThread(), throwable);
        }
    }
}
