/*
 * Base for stores backed by one SharedPreferences file. load posts the file read to the
 * dispatcher's worker, the subclass fills its fields in onLoad, and then each registered
 * LoadListener is told once. The loaded flag and the listener list are guarded by the store's
 * monitor, so isLoaded and addLoadListener can be called from any thread.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** A store kept in one SharedPreferences file, loaded on the dispatcher's worker. */
public abstract class BaseStore {
    private final List<LoadListener> loadListeners = new ArrayList<>();
    private boolean loaded;

    /** Loads on the worker, then tells the listeners; subclasses call it last in their constructor. */
    protected final void load(Context context, dispatch.DefaultDispatcher dispatcher, String name) {
        dispatcher.post(() -> {
            onLoad(context.getSharedPreferences(name, Context.MODE_PRIVATE));
            final List<LoadListener> listeners;
            synchronized (this) {
                loaded = true;
                listeners = new ArrayList<>(loadListeners);
            }
            // Listeners run outside the lock, on the worker. Because the copy is taken under the
            // lock, a listener added concurrently is either in the copy or sees loaded as true and
            // runs itself, never both.
            for (LoadListener listener : listeners) listener.onLoaded();
        });
    }

    protected abstract void onLoad(SharedPreferences preferences);

    public synchronized boolean isLoaded() {
        return loaded;
    }

    /** Calls listener once loaded; at once when already loaded. */
    public void addLoadListener(LoadListener listener) {
        synchronized (this) {
            if (!loaded) {
                loadListeners.add(listener);
                return;
            }
        }
        listener.onLoaded();
    }
}
