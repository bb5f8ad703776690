/*
 * Turns a Payload into the JSON body to send, or refuses it, using the tracker's instance state
 * and the event data store. The tracking flag is read under the instance state's lock, and that
 * lock is released before the data store's lock is taken, so the two are never held together here.
 * All filters and the assembly of data run under the data store's lock, so they see one consistent
 * snapshot.
 */
package permissions;

import java.util.Arrays;
import java.util.List;

/**
 * Refuses a payload while the tracker or its type is disabled or denied, tracking is off, or (for
 * an event) the name is not allowed. Otherwise builds {"action", "time", "data"}, where data is the
 * metadata, device data, identities and the payload's own data, less the denied keys that are not
 * allowed.
 */
public final class DefaultPermissionSource implements PermissionSource {
    private final app.session.TrackerConfig config;
    private final registry.IdentityRegistry identityRegistry;
    private final eventdata.DefaultEventDataStore data;

    public DefaultPermissionSource(statestore.StateStore store, app.session.TrackerConfig config,
                                   registry.IdentityRegistry identityRegistry, eventdata.EventDataStore eventDataStore) {
        this.config = config;
        this.identityRegistry = identityRegistry;
        // The cast requires a DefaultEventDataStore; any other EventDataStore throws
        // ClassCastException here.
        this.data = (eventdata.DefaultEventDataStore) eventDataStore;
    }

    @Override
    public json.JsonObject body(payloads.Payload payload) {
        final app.session.MutableInstanceState state = (app.session.MutableInstanceState) config.instanceState;
        final boolean trackingEnabled;
        synchronized (state) {
            trackingEnabled = state.trackingEnabled;
        }
        final json.JsonMap values;
        synchronized (data) {
            if (data.disabled || !trackingEnabled || data.disabledPayloadTypes.contains(payload.type) || data.profileDenyPayloadTypes.contains(payload.type))
                return null;
            if (payload.type == tracking.PayloadType.Event) {
                final String name = payload.data.getString("event_name", null);
                // An empty allow list admits every name that is not denied, and deny wins over
                // allow. With allow [a] and deny [a], event a is refused. With allow [] and deny
                // [b], event a is sent.
                if ((!data.allowEvents.isEmpty() && !data.allowEvents.contains(name)) || data.denyEvents.contains(name))
                    return null;
            }
            // Later merges overwrite earlier keys, so payload data wins over identities,
            // identities over device data, and device data over metadata.
            values = (json.JsonMap) data.metadata().toJson();
            values.merge(data.deviceData().toJson());
            values.merge(identityRegistry.identities());
            values.merge(payload.data);
            // Setting null removes the key. A key in allowKeys survives both deny lists: with deny
            // [email] and allow [email], email is kept.
            for (List<String> keys : Arrays.asList(data.denyKeys, data.profileDenyKeys))
                for (String key : keys) if (!data.allowKeys.contains(key)) values.set(key, null);
        }
        final json.JsonMap body = (json.JsonMap) json.JsonMap.create();
        body.set("action", payload.type.name());
        body.set("time", payload.timestamp);
        // values is stored as its inner JSONObject without copying.
        body.set("data", values);
        return body;
    }
}
