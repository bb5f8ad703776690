/*
 * Holds identities in a JsonMap that is filled once, asynchronously. The constructor posts a task
 * that reads ANDROID_ID, and identities() hands out copies under the same lock. Until that task
 * has run, identities() returns an empty object.
 */
package registry;

import android.content.Context;
import android.provider.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Collects the device's ANDROID_ID as android_id, on the worker. */
public final class DefaultIdentityRegistry implements IdentityRegistry {
    private final json.JsonMap identities = (json.JsonMap) json.JsonMap.create();
    public final List<IdentityRegistryListener> listeners = new CopyOnWriteArrayList<>();

    public DefaultIdentityRegistry(Context context, dispatch.DefaultDispatcher dispatcher) {
        dispatcher.post(() -> {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Inside the lambda, this is the registry, so the write uses the same monitor as
            // identities(). A null ANDROID_ID removes the key rather than storing null.
            synchronized (this) {
                identities.set("android_id", androidId);
            }
        });
    }

    @Override
    public synchronized json.JsonObject identities() {
        return identities.copy();
    }
}
