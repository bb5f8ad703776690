/*
 * Drives startup as one Controller job, with a flag on the job object so running the same job
 * again repeats only the tracking-dependent half.
 */
package app.session;

/**
 * The startup: the first run loads the instance state, applies the stored state and registers the
 * listeners; every run with tracking on starts attribution, the queues and the session.
 */
public final class StartupJob extends jobs.Job {
    private final Controller controller;
    private final TrackerConfig config;
    private boolean ran;

    public StartupJob(Controller controller, TrackerConfig config) {
        super(controller);
        this.controller = controller;
        this.config = config;
    }

    @Override
    protected void work() {
        // The flag lives on this job object, so a new StartupJob repeats the first-run steps.
        if (!ran) {
            ran = true;
            controller.loadInstanceState();
            controller.applyState();
            controller.registerListeners();
        }
        // The cast holds for configs built by TrackerConfig, whose instanceState is always a
        // MutableInstanceState.
        final MutableInstanceState state = (MutableInstanceState) config.instanceState;
        final boolean trackingEnabled;
        // Locks on the state object, the same monitor setTrackingEnabled uses, so the flag is read
        // in step with writers.
        synchronized (state) {
            trackingEnabled = state.trackingEnabled;
        }
        if (trackingEnabled) {
            controller.startAttribution();
            controller.startQueues();
            controller.manageSession(false);
        }
        // Reached whether tracking is on or off, so the job always finishes.
        complete();
    }
}
