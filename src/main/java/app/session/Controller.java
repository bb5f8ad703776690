/*
 * Operations that jobs call back into; StartupJob runs loadInstanceState, applyState and
 * registerListeners once, then attribution, queues and the session.
 */
package app.session;

import androidx.annotation.NonNull;

/** The controller calls that the jobs make. */
public interface Controller extends jobs.JobListener {
    void applyState();

    void loadInstanceState();

    void registerListeners();

    void startAttribution();

    void startQueues();

    void manageSession(boolean foreground);

    void queuePayload(@NonNull payloads.Payload payload);
}
