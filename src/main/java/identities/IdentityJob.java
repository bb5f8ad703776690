/*
 * A Controller job for identities whose constructor passes only the controller on to Job.
 */
package identities;

/** Nothing in this project starts it or gives it input: its work only completes. */
public final class IdentityJob extends jobs.Job {
    public IdentityJob(app.session.Controller controller, statestore.StateStore store, app.session.TrackerConfig config,
                       eventdata.EventDataStore eventDataStore, permissions.PermissionSource permissionSource, timing.SessionTimer timer) {
        super(controller);
    }

    @Override
    protected void work() {
        complete();
    }
}
