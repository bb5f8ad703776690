/*
 * Gives every job a start/finish protocol guarded by the job's own monitor. start() sets started
 * under the lock and then runs work() outside it, and work() must end in complete() or fail().
 * Both clear started, so a later start() runs the work again. Only complete() sets completed and
 * tells the listener.
 */
package jobs;

/**
 * Base of every job. Its work ends in complete(), which tells the listener, or in fail(), which
 * leaves it unsent so that it can start again.
 */
public abstract class Job {
    protected final JobListener listener;
    private boolean started;
    private boolean completed;

    protected Job(JobListener listener) {
        this.listener = listener;
    }

    /** Runs the work on the calling thread unless the job is already started. */
    public final void start() {
        synchronized (this) {
            if (started) return;
            started = true;
        }
        // work() runs outside the lock, so other threads can call isStarted(), isCompleted() or
        // cancel() while it is running.
        work();
    }

    protected abstract void work();

    protected final void complete() {
        synchronized (this) {
            // Clearing started lets a completed job be started again, and completed stays true
            // from then on.
            started = false;
            completed = true;
        }
        // The listener is called after the lock is released, so it can call back into this job
        // without this job's monitor held around the callback.
        listener.onJobCompleted(this);
    }

    protected final synchronized void fail() {
        started = false;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isCompleted() {
        return completed;
    }

    public boolean isReady() {
        return true;
    }

    /** No longer started; it may start again. */
    public synchronized void cancel() {
        started = false;
    }
}
