/*
 * A Controller job that writes the app's ad-tracking limit into the stored state data and then
 * applies the state again.
 */
package identities;

/** Saves the app's limit-ad-tracking setting and applies the state again; no value changes nothing. */
public final class AdTrackingLimitJob extends jobs.Job {
    private final app.session.Controller controller;
    private final statestore.DefaultStateStore store;
    /**
     * Boxed so that null can mean nothing to record; create passes a primitive, so only the public
     * constructor can give null.
     */
    private final Boolean value;

    public AdTrackingLimitJob(app.session.Controller controller, statestore.StateStore store, app.session.TrackerConfig config,
                              eventdata.EventDataStore eventDataStore, permissions.PermissionSource permissionSource, Boolean value) {
        super(controller);
        this.controller = controller;
        // The constructor casts the store, so it must be a DefaultStateStore.
        this.store = (statestore.DefaultStateStore) store;
        this.value = value;
    }

    public static jobs.Job create(app.session.Controller controller, statestore.StateStore store, app.session.TrackerConfig config,
                                  eventdata.EventDataStore eventDataStore, permissions.PermissionSource permissionSource, boolean value) {
        return new AdTrackingLimitJob(controller, store, config, eventDataStore, permissionSource, value);
    }

    @Override
    protected void work() {
        if (value != null) {
            store.data().setAppLimitAdTracking(value);
            // Ordered after the save; with a null value neither step runs and the job just
            // completes.
            controller.applyState();
        }
        complete();
    }
}
