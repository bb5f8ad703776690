/*
 * Starts, resumes or renews a session from the shared SessionTimer. isReady lets the job run only
 * while the instance is started and the job itself is not. work decides under the timer's lock
 * whether a new session begins, and cancel stamps the pause time that the next work compares with
 * the window.
 */
package tracking;

/**
 * Runs the session: begins one, resumes it after a pause within the window, or ends it and begins
 * a new one after a longer pause. It stays started while the session runs.
 */
public final class SessionJob extends jobs.Job {
    private final app.session.Controller controller;
    private final app.session.TrackerConfig config;
    private final timing.SessionTimer timer;

    public SessionJob(app.session.Controller controller, statestore.StateStore store, app.session.TrackerConfig config,
                      eventdata.EventDataStore eventDataStore, permissions.PermissionSource permissionSource, timing.SessionTimer timer) {
        super(controller);
        this.controller = controller;
        this.config = config;
        this.timer = timer;
    }

    @Override
    public boolean isReady() {
        return ((app.session.MutableInstanceState) config.instanceState).isStarted() && !isStarted();
    }

    @Override
    protected void work() {
        final long now = System.currentTimeMillis();
        final long endTime;
        synchronized (timer) {
            // A negative window returns before clearing pauseTime, so no session payloads are
            // queued.
            if (timer.duration < 0) return;
            // Example with a 60000 ms window: paused at 5000 and run at 70000, the gap is 65000 >
            // 60000, so endTime is 5000 and a new session begins at 70000. Run at 30000 instead,
            // the gap is 25000 and the session resumes with no payload.
            endTime = timer.beginTime != 0 && timer.pauseTime != 0 && now - timer.pauseTime > timer.duration ? timer.pauseTime : 0L;
            final boolean begin = timer.beginTime == 0 || endTime != 0;
            timer.pauseTime = 0;
            if (!begin) return;
            timer.beginTime = now;
        }
        // Queued outside the lock; SessionEnd carries the pause time, not now.
        if (endTime != 0) controller.queuePayload(new payloads.Payload(PayloadType.SessionEnd, endTime, json.JsonMap.create()));
        controller.queuePayload(new payloads.Payload(PayloadType.SessionBegin, now, json.JsonMap.create()));
    }

    /** Pauses the session, recording when. */
    @Override
    public void cancel() {
        super.cancel();
        synchronized (timer) {
            timer.pauseTime = System.currentTimeMillis();
        }
    }
}
