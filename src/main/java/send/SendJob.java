/*
 * Carries one payload through sending. The payload joins the store's payloads queue on the first
 * run only, and its body comes from the permission source. It leaves the queue only when it is
 * sent or refused. A refused payload (null body) is dropped and completes without touching the
 * send history. A failed POST calls fail(), so start() may run it again.
 */
package send;

/** Sends one payload; a failed send stays unsent at the head of its queue. */
public final class SendJob extends jobs.Job {
    private final statestore.DefaultStateStore store;
    private final permissions.PermissionSource permissionSource;
    private final payloads.Payload payload;
    /**
     * Stops a job retried after fail() from adding its payload to the queue a second time.
     */
    private boolean queued;

    public SendJob(app.session.Controller controller, statestore.StateStore store, app.session.TrackerConfig config,
                   eventdata.EventDataStore eventDataStore, permissions.PermissionSource permissionSource, payloads.Payload payload) {
        super(controller);
        this.store = (statestore.DefaultStateStore) store;
        this.permissionSource = permissionSource;
        this.payload = payload;
    }

    @Override
    protected void work() {
        if (!queued) {
            queued = true;
            store.payloads().add(payload);
        }
        final json.JsonObject body = permissionSource.body(payload);
        if (body != null && Http.post(payload.type.url, body) == null) {
            fail();
            return;
        }
        store.payloads().remove(payload);
        if (body != null) {
            // setSendHistory is called even though history is the stored object, because only the
            // setter writes the counts to preferences.
            store.data().setLastSentTime(System.currentTimeMillis());
            final SendHistory history = store.data().sendHistory();
            history.add(payload.type);
            store.data().setSendHistory(history);
        }
        complete();
    }
}
