/*
 * Callback run once a BaseStore has loaded, on the worker or on the thread that registers it.
 */
package storage;

public interface LoadListener {
    void onLoaded();
}
