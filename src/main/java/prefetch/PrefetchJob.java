/*
 * A job whose work() calls complete() immediately, so the controller passed as its listener hears
 * of completion on the same thread that called start().
 */
package prefetch;

/** Nothing in this project starts it or gives it input: its work only completes. */
public final class PrefetchJob extends jobs.Job {
    public PrefetchJob(app.session.Controller controller, statestore.StateStore store, app.session.TrackerConfig config,
                       eventdata.EventDataStore eventDataStore, permissions.PermissionSource permissionSource) {
        super(controller);
    }

    @Override
    protected void work() {
        complete();
    }
}
