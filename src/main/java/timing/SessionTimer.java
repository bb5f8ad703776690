/*
 * Plain holder shared with SessionJob, which reads and writes it while synchronized on the timer;
 * a beginTime or pauseTime of 0 means none.
 */
package timing;

/** The session window and the running session's state. */
public final class SessionTimer {
    /** Window in ms; -1 turns sessions off. */
    public long duration = 30000L;
    public long beginTime;
    public long pauseTime;

    public synchronized void setDuration(long duration) {
        this.duration = duration;
    }
}
