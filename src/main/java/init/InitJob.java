/*
 * Fetches the init response. It picks a URL from the Init payload type's rotation schedule for the
 * current UTC day, posts a body built by the permission source, and stores the reply. A failure
 * moves the rotation index on and saves it to the init store, so the next attempt uses the next
 * URL. Success applies the state again and manages the session.
 */
package init;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Fetches the init response from today's rotation URL, or from Init's URL when no entry applies. */
public final class InitJob extends jobs.Job {
    private final app.session.Controller controller;
    private final statestore.DefaultStateStore store;
    private final permissions.PermissionSource permissionSource;

    public InitJob(app.session.Controller controller, statestore.StateStore store, app.session.TrackerConfig config,
                   eventdata.EventDataStore eventDataStore, permissions.PermissionSource permissionSource) {
        super(controller);
        this.controller = controller;
        this.store = (statestore.DefaultStateStore) store;
        this.permissionSource = permissionSource;
    }

    @Override
    public boolean isReady() {
        // Returns false once setResponse has succeeded.
        return !store.init().hasResponse();
    }

    @Override
    protected void work() {
        final tracking.PayloadType type = tracking.PayloadType.Init;
        // The day is formatted in UTC as yyyyMMdd and parsed to an int, with 0 if parsing fails,
        // so every device switches entries at the same moment.
        final SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        final rotation.RotationEntry entry;
        final String url;
        // The rotation index and complete flag live on the shared enum constant, so reads and
        // updates lock on it.
        synchronized (type) {
            entry = type.rotationSchedule == null ? null : type.rotationSchedule.entryForDay(text.TextUtil.parseInt(day.format(new Date()), 0));
            url = entry == null ? type.url : entry.items()[type.rotationIndex];
        }
        // A null body skips the request and is handled as a failure below.
        final json.JsonObject body = permissionSource.body(new payloads.Payload(type, System.currentTimeMillis(), json.JsonMap.create()));
        final String reply = body == null ? null : send.Http.post(url, body);
        boolean stored = false;
        // A reply that setResponse rejects with JSONException counts as a failure, the same as no
        // reply.
        if (reply != null) try {
            store.init().setResponse(reply);
            stored = true;
        } catch (org.json.JSONException ignored) {
        }
        if (!stored) {
            // Without a rotation entry the fixed URL was used, so there is nothing to move on.
            if (entry != null) {
                // Move on to the next item, wrapping to the first at the end of the batch
                synchronized (type) {
                    type.rotationIndex++;
                    // Example: with three items and index 2, a failure makes the index 3, which
                    // wraps to 0 and marks the rotation complete.
                    if (type.rotationIndex >= entry.items().length) {
                        type.rotationIndex = 0;
                        type.rotationComplete = true;
                    }
                    // Saved to the init store as well as kept on the enum constant.
                    store.init().setRotationIndex(type.rotationIndex);
                    store.init().setRotationComplete(type.rotationComplete);
                }
            }
            fail();
            return;
        }
        controller.applyState();
        complete();
        // Runs after complete(), with false for foreground.
        controller.manageSession(false);
    }
}
