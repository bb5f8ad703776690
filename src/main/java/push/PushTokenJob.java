/*
 * A job whose work() calls complete() at once, so the controller passed as its listener hears of
 * completion on the thread that called start().
 */
package push;

/** Nothing in this project starts it or gives it input: its work only completes. */
public final class PushTokenJob extends jobs.Job {
    public PushTokenJob(app.session.Controller controller, app.session.TrackerConfig config,
                        eventdata.EventDataStore eventDataStore, permissions.PermissionSource permissionSource) {
        super(controller);
    }

    @Override
    protected void work() {
        complete();
    }
}
