/*
 * A job whose work() calls complete() at once, so the controller passed as its listener is told of
 * completion on the thread that called start().
 */
package installreferrer;

/** Nothing in this project starts it or gives it input: its work only completes. */
public final class InstallReferrerJob extends jobs.Job {
    public InstallReferrerJob(app.session.Controller controller, statestore.StateStore store, app.session.TrackerConfig config) {
        super(controller);
    }

    @Override
    protected void work() {
        complete();
    }
}
