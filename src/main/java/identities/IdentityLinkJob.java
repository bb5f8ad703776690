/*
 * A Controller job that turns one name and value into a single-key JSON object. It queues that
 * object as an IdentityLink payload timestamped now. It then folds the object into the identity
 * links held in the state store.
 */
package identities;

/** Sends an identity link and saves it with the stored links. */
public final class IdentityLinkJob extends jobs.Job {
    private final app.session.Controller controller;
    private final statestore.DefaultStateStore store;
    private final String name;
    private final String value;

    /**
     * Private, so callers build it through create.
     */
    private IdentityLinkJob(app.session.Controller controller, statestore.StateStore store, String name, String value) {
        super(controller);
        this.controller = controller;
        this.store = (statestore.DefaultStateStore) store;
        this.name = name;
        this.value = value;
    }

    public static jobs.Job create(app.session.Controller controller, statestore.StateStore store, app.session.TrackerConfig config,
                                  eventdata.EventDataStore eventDataStore, permissions.PermissionSource permissionSource,
                                  String name, String value) {
        return new IdentityLinkJob(controller, store, name, value);
    }

    @Override
    protected void work() {
        final json.JsonObject link = json.JsonMap.create();
        // The value goes in as a JSON string under name; for example, name crm and value 42 give
        // {"crm":"42"}.
        link.setJsonElement(name, new json.JsonPrimitive(value));
        controller.queuePayload(new payloads.Payload(tracking.PayloadType.IdentityLink, System.currentTimeMillis(), link));
        // The stored links are merged with the new key and written back, only after the payload is
        // queued.
        final json.JsonObject links = store.data().identityLinks();
        links.merge(link);
        store.data().setIdentityLinks(links);
        complete();
    }
}
