/*
 * Holds the tracker's mutable app-level state behind its own lock and announces changes through
 * the dispatcher's single worker thread. Each notifying setter compares against the current value,
 * stores the new one and posts one callback per listener registered at that moment. Those
 * listeners then run in order on the worker, not on the caller's thread. The three data-point
 * stores share the same dispatcher. Tracking-enabled and the pending privacy collections change
 * without notifying anyone.
 */
package app.session;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app-facing state. A change is posted to the worker, to the listeners registered when it was
 * made.
 */
public final class MutableInstanceState implements InstanceState {
    private final dispatch.DefaultDispatcher dispatcher;
    private final datapoints.DataPointStore identityLinks;
    private final datapoints.DataPointStore customDeviceIds;
    private final datapoints.DataPointStore deeplinkPrefetch;
    private final List<privacy.PrivacyProfile> pendingPrivacyProfiles = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> pendingProfileStates = new ConcurrentHashMap<>();
    /**
     * Starts as NOT_ANSWERED, so setting NOT_ANSWERED first notifies nobody.
     */
    private privacy.ConsentStatus consentStatus = privacy.ConsentStatus.NOT_ANSWERED;
    private boolean started;
    public boolean trackingEnabled = true;
    /**
     * Null until first set; isAppLimitAdTracking reads null as false, but setAppLimitAdTracking
     * still treats it as different from both values.
     */
    public Boolean appLimitAdTracking;
    public final List<InstanceStateListener> appLimitAdTrackingListeners = new CopyOnWriteArrayList<>();
    public final List<InstanceStateListener> stateListeners = new CopyOnWriteArrayList<>();
    public final List<ConsentStatusListener> consentListeners = new CopyOnWriteArrayList<>();
    public final List<privacy.PrivacyProfileListener> privacyProfileListeners = new CopyOnWriteArrayList<>();

    public MutableInstanceState(dispatch.DefaultDispatcher dispatcher) {
        this.dispatcher = dispatcher;
        identityLinks = new datapoints.DataPointStore(dispatcher);
        customDeviceIds = new datapoints.DataPointStore(dispatcher);
        deeplinkPrefetch = new datapoints.DataPointStore(dispatcher);
    }

    @Override
    public datapoints.DataPointSource identityLinks() {
        return identityLinks;
    }

    @Override
    public datapoints.DataPointSource customDeviceIds() {
        return customDeviceIds;
    }

    @Override
    public datapoints.DataPointSource deeplinkPrefetch() {
        return deeplinkPrefetch;
    }

    /**
     * Returns the live list itself, so callers add and remove entries directly; the copy-on-write
     * type lets readers iterate while others change it.
     */
    public List<privacy.PrivacyProfile> pendingPrivacyProfiles() {
        return pendingPrivacyProfiles;
    }

    public Map<String, Boolean> pendingProfileStates() {
        return pendingProfileStates;
    }

    public synchronized privacy.ConsentStatus consentStatus() {
        return consentStatus;
    }

    @Override
    public synchronized void setConsentStatus(privacy.ConsentStatus status) {
        if (status == consentStatus) return;
        consentStatus = status;
        // Each lambda captures status, so a listener sees the value of this change even if a later
        // change lands before the worker runs it.
        for (ConsentStatusListener listener : consentListeners) dispatcher.post(() -> listener.onConsentStatusChanged(status));
    }

    public synchronized boolean isAppLimitAdTracking() {
        return Boolean.TRUE.equals(appLimitAdTracking);
    }

    @Override
    public synchronized void setAppLimitAdTracking(boolean limit) {
        // The null check makes the first call always notify, even with false, because the unset
        // state matches neither value.
        if (appLimitAdTracking != null && appLimitAdTracking == limit) return;
        appLimitAdTracking = limit;
        for (InstanceStateListener listener : appLimitAdTrackingListeners) dispatcher.post(() -> listener.onAdTrackingChanged(limit));
    }

    /**
     * Unlike the other setters, this one only stores the value; StartupJob reads it under this
     * same lock.
     */
    public synchronized void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    @Override
    public synchronized void setStarted(boolean started) {
        // Repeating the current value does nothing, so listeners hear each start or stop once.
        if (started == this.started) return;
        this.started = started;
        for (InstanceStateListener listener : stateListeners) dispatcher.post(() -> listener.onStartStateChanged(started));
    }
}
