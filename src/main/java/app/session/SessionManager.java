/*
 * Coordinates a tracking SDK instance: the constructor builds the state, event-data, identity,
 * permission and privacy stores and the jobs that act on them, then registers the installed
 * modules. Each job gets this object as its controller, and the job runs report back through
 * onJobCompleted. Work waits in seven ArrayDeque queues and only the head of each queue is
 * started; a finished job is removed from every queue, and then each queue head gets its chance to
 * start. After the state store loads, applyState and loadInstanceState copy persisted values into
 * event metadata and reconcile them with values the app registered on the instance state. Listener
 * callbacks from consent, privacy profiles, data points and payloads then feed new jobs or
 * metadata updates through the same queues.
 */
package app.session;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;

import init.InitJob;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Acts as a listener for many sources at once, so one object receives store loads, job
 * completions, uncaught exceptions, identity changes, payload queue changes, consent, instance
 * state, data point and privacy profile events. Most callbacks are synchronized on this instance,
 * and the queues are mutated from inside them.
 */
@AnyThread
public final class SessionManager implements Controller, storage.LoadListener, jobs.JobListener,
        dispatch.UncaughtExceptionListener, registry.IdentityRegistryListener, tracking.PayloadQueueListener,
        ConsentStatusListener, InstanceStateListener, datapoints.DataPointListener,
        privacy.PrivacyProfileListener {
    /**
     * Logger used by this class
     */
    @NonNull
    public static final logging.ClassLogger log;

    static {
        // The sink is checked before the logger is built, so a null default sink makes class
        // initialization fail with a NullPointerException instead of producing a logger that fails
        // later.
        logging.LogSink sink = platform.Logs.defaultSink();
        Objects.requireNonNull(sink);
        log = new logging.ClassLogger(sink, "Tracker", "Controller");
    }

    /**
     * Data queue
     */
    @NonNull
    @VisibleForTesting
    public final ArrayDeque<jobs.Job> dataTaskQueue = new ArrayDeque<>();
    /**
     * Device queue
     */
    @NonNull
    @VisibleForTesting
    public final ArrayDeque<jobs.Job> deviceQueue = new ArrayDeque<>();
    /**
     * Attribution queue
     */
    @NonNull
    @VisibleForTesting
    public final ArrayDeque<jobs.Job> attributionQueue = new ArrayDeque<>();
    /**
     * Deep Link queue
     */
    @NonNull
    @VisibleForTesting
    public final ArrayDeque<jobs.Job> deeplinkQueue = new ArrayDeque<>();
    /**
     * Session queue
     */
    @NonNull
    @VisibleForTesting
    public final ArrayDeque<jobs.Job> sessionQueue = new ArrayDeque<>();
    /**
     * Gdpr queue
     */
    @NonNull
    @VisibleForTesting
    public final ArrayDeque<jobs.Job> gdprQueue = new ArrayDeque<>();
    /**
     * Link queue
     */
    @NonNull
    @VisibleForTesting
    public final ArrayDeque<jobs.Job> linkQueue = new ArrayDeque<>();
    /**
     * Permission source
     */
    @NonNull
    @VisibleForTesting
    public final permissions.PermissionSource permissionSource;
    /**
     * Data store
     */
    @NonNull
    @VisibleForTesting
    public final eventdata.EventDataStore eventDataStore;
    /**
     * Config
     */
    @NonNull
    public final TrackerConfig config;
    /**
     * State holder
     */
    @NonNull
    @VisibleForTesting
    public final statestore.StateStore stateHolder;
    /**
     * Session timer
     */
    @NonNull
    @VisibleForTesting
    public final timing.SessionTimer sessionTimer;
    /**
     * Consent store
     */
    @NonNull
    @VisibleForTesting
    public final privacy.PrivacyProfileManager consentStore;
    /**
     * Identity registry
     */
    @NonNull
    @VisibleForTesting
    public final registry.IdentityRegistry identityRegistry;
    /**
     * Init task
     */
    @NonNull
    @VisibleForTesting
    public final jobs.Job initTask;
    /**
     * Attribution task
     */
    @NonNull
    @VisibleForTesting
    public final jobs.Job attributionTask;
    /**
     * Deep Link task
     */
    @NonNull
    @VisibleForTesting
    public final jobs.Job deeplinkTask;
    /**
     * Install referrer task
     */
    @NonNull
    @VisibleForTesting
    public final jobs.Job installTask;
    /**
     * Push task
     */
    @NonNull
    @VisibleForTesting
    public final jobs.Job pushTask;
    /**
     * Identity task
     */
    @NonNull
    @VisibleForTesting
    public final jobs.Job identityTask;
    /**
     * Custom device id task
     */
    @NonNull
    @VisibleForTesting
    public final jobs.Job customIdTask;
    /**
     * Prefetch task
     */
    @NonNull
    @VisibleForTesting
    public final jobs.Job prefetchTask;
    /**
     * Session task
     */
    @NonNull
    @VisibleForTesting
    public final jobs.Job sessionTimerTask;

    /**
     * Main controller
     */
    public SessionManager(@NonNull TrackerConfig config) {
        // Save parameters
        this.config = config;
        // Uncaught exception events
        dispatch.DefaultDispatcher dispatcher = config.dispatcher;
        //noinspection ConstantConditions,RedundantSuppression
        dispatcher.exceptionListeners.remove(this);
        //noinspection ConstantConditions,RedundantSuppression
        dispatcher.exceptionListeners.add(this);
        // Create session timer
        sessionTimer = new timing.SessionTimer();
        // Create data store
        eventDataStore = new eventdata.DefaultEventDataStore();
        // Create identity registry
        identityRegistry = new registry.DefaultIdentityRegistry(this.config.context, this.config.dispatcher);
        // Create state holder
        stateHolder = new statestore.DefaultStateStore(this.config.context, this.config.dispatcher, this.config.timestamp);
        // Create permission source
        permissionSource = new permissions.DefaultPermissionSource(stateHolder, this.config, identityRegistry, eventDataStore);
        // Create consent store
        consentStore = new privacy.DefaultPrivacyProfileManager(this.config.dispatcher);
        // Create module registry
        modules.ModuleRegistry moduleRegistry = new modules.ModuleRegistry(this.config.context);
        // Create tasks
        initTask = new StartupJob(this, this.config);
        // The field named attributionTask holds an InitJob; manageSession waits for it to complete
        // before any session work, and startAttribution prepares rotation state before posting it.
        attributionTask = new InitJob(this, stateHolder, this.config, eventDataStore, permissionSource);
        // Every job gets this manager as its first argument, which is how it reports back through
        // onJobCompleted; most jobs also share the same state holder, config, event data store and
        // permission source.
        deeplinkTask = new deeplinks.DeeplinkJob(this, stateHolder, this.config);
        installTask = new installreferrer.InstallReferrerJob(this, stateHolder, this.config);
        pushTask = new push.PushTokenJob(this, this.config, eventDataStore, permissionSource);
        identityTask = new identities.IdentityJob(this, stateHolder, this.config, eventDataStore, permissionSource, sessionTimer);
        // Built with null as the last argument, while onAdTrackingChanged and loadInstanceState
        // create the same job type through its factory with an explicit boolean.
        customIdTask = new identities.AdTrackingLimitJob(this, stateHolder, this.config, eventDataStore, permissionSource, null);
        prefetchTask = new prefetch.PrefetchJob(this, stateHolder, this.config, eventDataStore, permissionSource);
        // The session job shares the sessionTimer instance with the identity job, so both see the
        // same timer whose duration applyState sets.
        sessionTimerTask = new tracking.SessionJob(this, stateHolder, this.config, eventDataStore, permissionSource, sessionTimer);
        // Set config values
        eventdata.MutableEventMetadata metadata = ((eventdata.DefaultEventDataStore) eventDataStore).metadata();
        // Each metadata field is written while holding the metadata object's monitor, so readers
        // that lock the same object never see a half-applied write.
        synchronized (metadata) {
            metadata.appId = this.config.appId;
        }
        metadata = ((eventdata.DefaultEventDataStore) eventDataStore).metadata();
        synchronized (metadata) {
            metadata.appVersion = this.config.appVersion;
        }
        metadata = ((eventdata.DefaultEventDataStore) eventDataStore).metadata();
        synchronized (metadata) {
            metadata.sdkVersion = this.config.sdkVersion;
        }
        metadata = ((eventdata.DefaultEventDataStore) eventDataStore).metadata();
        synchronized (metadata) {
            // Fixed protocol version string written into every event's metadata, unlike the other
            // fields, which come from config.
            metadata.protocolVersion = "18";
        }
        metadata = ((eventdata.DefaultEventDataStore) eventDataStore).metadata();
        // The flavor goes through a setter rather than a direct field write, so no outer lock is
        // taken here.
        metadata.setSdkFlavor(this.config.sdkFlavor);
        // Register modules
        if (this.config.plugin != null) moduleRegistry.addPlugin(this.config.plugin);
        moduleRegistry.loadBuiltInModules();
        moduleRegistry.loadOptionalModules();
        moduleRegistry.loadExternalModules();
        moduleRegistry.loadDeviceModules();
        // Modules are bound to this controller and listener only after every group has loaded, so
        // each registered module is bound.
        moduleRegistry.bindController(this);
        moduleRegistry.bindListener(this);
        metadata = ((eventdata.DefaultEventDataStore) eventDataStore).metadata();
        // The module description is stored in metadata and logged below; describe() is called once
        // for each use.
        metadata.setModules(moduleRegistry.describe());
        // Log modules
        log.sink.print(Log.VERBOSE, log.area, log.name, "Registered Modules");
        log.sink.print(Log.VERBOSE, log.area, log.name, moduleRegistry.describe());
    }

    /**
     * Saves the new status together with the current wall-clock time, then recomputes GDPR data.
     * The time must be written first because updateGdpr reads it to fill the "time" field when
     * consent is GRANTED.
     */
    @Override
    public void onConsentStatusChanged(@NonNull privacy.ConsentStatus consent) {
        ((statestore.DefaultStateStore) stateHolder).consent().setStatus(consent);
        ((statestore.DefaultStateStore) stateHolder).consent().setTimeMillis(System.currentTimeMillis());
        updateGdpr();
    }

    /**
     * Only logs the thread name and the throwable; the exception is not rethrown or passed on from
     * here.
     */
    @Override
    public void onUncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        // Log exception
        log.error("UncaughtException, " + thread.getName());
        log.sink.print(Log.ERROR, log.area, log.name, throwable);
    }

    /**
     * Removals and other change types are ignored; only an added payload can move the session
     * logic forward.
     */
    @Override
    @WorkerThread
    public synchronized void onPayloadQueueChanged(@NonNull tracking.PayloadQueue queue, @NonNull changes.ChangeType action) {
        // Only additions start the session handling
        if (action != changes.ChangeType.Add) {
            return;
        }
        // manageSession returns unless the state store is loaded and the init job is completed,
        // and also when the session job is not ready or the init job is started. Otherwise it
        // starts attribution if the init job is ready, or starts the session job directly.
        manageSession(false);
    }

    /**
     * Copies the profile manager's current deny keys and deny payload types into the event data
     * store. Each value is read while holding the profile manager's monitor, then written, so the
     * two locks are never held together.
     */
    @Override
    public synchronized void onPrivacyProfilesChanged() {
        // Populate consent data
        final privacy.DefaultPrivacyProfileManager profiles = (privacy.DefaultPrivacyProfileManager) consentStore;
        List<String> denyKeys;
        synchronized (profiles) {
            denyKeys = profiles.denyKeys;
        }
        final eventdata.DefaultEventDataStore dataStore = (eventdata.DefaultEventDataStore) eventDataStore;
        synchronized (dataStore) {
            dataStore.profileDenyKeys = denyKeys;
        }
        List<tracking.PayloadType> denyPayloadTypes;
        synchronized (profiles) {
            denyPayloadTypes = profiles.denyPayloadTypes;
        }
        dataStore.setProfileDenyPayloadTypes(denyPayloadTypes);
    }

    /**
     * Handles a value that the app set on one of the instance-state data point stores. The value
     * is read under the store's lock, and a missing value ends processing. The three provider
     * checks are independent identity comparisons against the instance state's stores.
     */
    @Override
    @WorkerThread
    public synchronized void onDataPointSet(@NonNull datapoints.DataPointSource provider, @NonNull String key) {
        // Look up the registered value
        final datapoints.DataPointStore source = (datapoints.DataPointStore) provider;
        json.JsonElement value;
        synchronized (source) {
            value = source.values.getJsonElement(key, false);
        }
        if (value == null) return;
        // Process data
        if (provider == ((MutableInstanceState) config.instanceState).identityLinks()) {
            final json.JsonPrimitive element = (json.JsonPrimitive) value;
            // Only string values create an identity link job; it is offered to linkQueue and
            // starts only if it is now the head.
            if (element.type() == json.JsonType.String) {
                // Log
                log.sink.print(Log.VERBOSE, log.area, log.name, "Process registered identity link");
                // Create task
                jobs.Job task = identities.IdentityLinkJob.create(this, stateHolder, config, eventDataStore, permissionSource, key, element.asString());
                // Add to queue
                linkQueue.offer(task);
                // Start queue
                startQueue(linkQueue);
            }
        }
        // The single changed key is written into the persisted custom device ID object, and the
        // whole object is saved back to the state store.
        if (provider == ((MutableInstanceState) config.instanceState).customDeviceIds()) {
            // Log
            log.sink.print(Log.VERBOSE, log.area, log.name, "Process registered custom device identifier");
            // Save the result
            final json.JsonObject ids = ((statestore.DefaultStateStore) stateHolder).data().customDeviceIds();
            ids.setJsonElement(key, value);
            ((statestore.DefaultStateStore) stateHolder).data().setCustomDeviceIds(ids);
        }
        // Unlike the other two branches, this one copies the prefetch store's full value set into
        // metadata, not just the changed key.
        if (provider == ((MutableInstanceState) config.instanceState).deeplinkPrefetch()) {
            // Log
            log.sink.print(Log.VERBOSE, log.area, log.name, "Process registered deffered deeplink prefetch");
            // Save the result
            final eventdata.MutableEventMetadata metadata = ((eventdata.DefaultEventDataStore) eventDataStore).metadata();
            final json.JsonObject prefetchValues = ((datapoints.DataPointStore) ((MutableInstanceState) config.instanceState).deeplinkPrefetch()).copyValues();
            synchronized (metadata) {
                metadata.deeplinkPrefetch = prefetchValues;
            }
        }
    }

    /**
     * Each change queues a new AdTrackingLimitJob on gdprQueue; if an earlier job is still at the
     * head, this one waits until onJobCompleted removes that job.
     */
    @Override
    @WorkerThread
    public synchronized void onAdTrackingChanged(boolean limit) {
        // Create task
        jobs.Job task = identities.AdTrackingLimitJob.create(this, stateHolder, config, eventDataStore, permissionSource, limit);
        // Add to queue
        gdprQueue.offer(task);
        // Start queue
        startQueue(gdprQueue);
    }

    /**
     * Removals are ignored, so stored identity links, device IDs and prefetch data keep their last
     * value.
     */
    @Override
    public synchronized void onDataPointRemoved(@NonNull datapoints.DataPointSource provider, @NonNull String key) {
    }

    @Override
    @WorkerThread
    public synchronized void onStartStateChanged(boolean started) {
        // A start runs the init job directly. Anything else calls manageSession with true, which
        // cancels a running session job before deciding what to start.
        if (started)
            initTask.start();
        else
            manageSession(true);
    }

    /**
     * Mirrors the profile manager's trackingEnabled flag into the instance state, reading and
     * writing under each object's own lock.
     */
    @Override
    public synchronized void onTrackingStateChanged() {
        // Copy the tracking state from the consent store
        final privacy.DefaultPrivacyProfileManager profiles = (privacy.DefaultPrivacyProfileManager) consentStore;
        boolean trackingEnabled;
        synchronized (profiles) {
            trackingEnabled = profiles.trackingEnabled;
        }
        final MutableInstanceState instanceState = (MutableInstanceState) this.config.instanceState;
        synchronized (instanceState) {
            instanceState.trackingEnabled = trackingEnabled;
        }
        // Start init when tracking is off
        if (!trackingEnabled) {
            // Turning tracking off restarts the init job; turning it back on starts nothing here.
            initTask.start();
        }
    }

    /**
     * Update GDPR event data and privacy profile
     */
    @WorkerThread
    public final void updateGdpr() {
        // Builds the GDPR metadata from the stored consent and the stored init response.
        // Afterwards it enables the "_gdpr" profile only when GDPR applies, reconsent is required
        // and consent is DECLINED or NOT_ANSWERED; in every other case it disables that profile.
        final statestore.DefaultStateStore store = (statestore.DefaultStateStore) stateHolder;
        // Current consent
        final privacy.ConsentStatus consent = store.consent().status();
        // Consent change time
        final statestore.ConsentState consentState = store.consent();
        final long change;
        synchronized (consentState) {
            change = consentState.timeMillis;
        }
        // GDPR required
        final boolean gdpr = store.init().response().privacy.gdpr.applies;
        // Reconsent required
        final boolean reconsent = store.init().response().privacy.gdpr.consentRequired;
        // Process GDPR
        if (gdpr) {
            // GDPR data
            @NonNull final json.JsonObject gdprData = json.JsonMap.create();
            // "required" mirrors the response's consentRequired flag, while "time" is added only
            // for GRANTED consent, in whole seconds: a stored change time of 12345 ms becomes 12.
            final json.JsonMap gdprValues = (json.JsonMap) gdprData;
            gdprValues.setBoolean("required", reconsent);
            if (consent == privacy.ConsentStatus.GRANTED) gdprValues.setLong("time", change / 1000L);
            // Update event data
            final eventdata.MutableEventMetadata metadata = ((eventdata.DefaultEventDataStore) eventDataStore).metadata();
            synchronized (metadata) {
                metadata.gdpr = gdprData;
            }
        } else {
            // Remove GDPR data
            final eventdata.MutableEventMetadata metadata = ((eventdata.DefaultEventDataStore) eventDataStore).metadata();
            synchronized (metadata) {
                // When GDPR does not apply, the field is cleared so events no longer carry any
                // GDPR block from an earlier call.
                metadata.gdpr = null;
            }
        }
        // Apply changes
        if (gdpr && reconsent && (consent == privacy.ConsentStatus.DECLINED || consent == privacy.ConsentStatus.NOT_ANSWERED))
            ((privacy.DefaultPrivacyProfileManager) consentStore).setProfileEnabled("_gdpr", true);
        else
            ((privacy.DefaultPrivacyProfileManager) consentStore).setProfileEnabled("_gdpr", false);
    }

    /**
     * Start a task on the dispatcher thread
     */
    public final void startJob(@NonNull final jobs.Job task) {
        // Wraps the job's start in a Runnable so that it runs later on the dispatcher's worker
        // thread instead of on the caller's stack.
        final Runnable starter = new Runnable() {
            @Override
            public void run() {task.start();}
        };
        // Start task
        final dispatch.DefaultDispatcher dispatcher = config.dispatcher;
        // GuardedRunnable is given the dispatcher along with the runnable; the call returns as
        // soon as the post is made.
        dispatcher.worker.handler.post(new dispatch.GuardedRunnable(dispatcher, starter));
    }

    /**
     * Start task queue processing
     */
    @WorkerThread
    public final void startQueue(@NonNull ArrayDeque<jobs.Job> queue) {
        // Head of the queue
        final jobs.Job task = queue.peek();
        // Start it once the state is loaded and the task is pending
        if (((storage.BaseStore) stateHolder).isLoaded() && task != null && !task.isCompleted() && task.isReady())
            task.start();
    }

    /**
     * Manage session timer
     */
    @WorkerThread
    public final void manageSession(boolean foreground) {
        // Check if SDK initialization complete
        if (!((storage.BaseStore) stateHolder).isLoaded() || !attributionTask.isCompleted())
            return;
        // Cancel a running session task when requested
        if (foreground && sessionTimerTask.isStarted())
            sessionTimerTask.cancel();
        // Check if session task ready
        if (!sessionTimerTask.isReady())
            return;
        // Check if attribution running
        if (attributionTask.isStarted())
            return;
        // Start attribution
        if (attributionTask.isReady())
            startAttribution();
        else
            sessionTimerTask.start();
    }

    /**
     * Apply stored state to modules
     */
    @WorkerThread
    public final void applyState() {
        // Copies the persisted state and the stored init response into event metadata, collection
        // filters, the session timer and the privacy profiles, then recomputes GDPR data and the
        // disabled flag.
        final statestore.DefaultStateStore store = (statestore.DefaultStateStore) stateHolder;
        final eventdata.DefaultEventDataStore dataStore = (eventdata.DefaultEventDataStore) eventDataStore;
        // Stored init response
        final init.InitResponse stored = store.init().response();
        // Install identifier
        final statestore.DefaultInstallState install = store.install();
        String storedInstallId;
        synchronized (install) {
            storedInstallId = install.installId;
        }
        // The stored install ID and the config's fallback install ID are combined through
        // TextUtil.coalesce.
        final String installId = text.TextUtil.coalesce(storedInstallId, this.config.fallbackInstallId());
        eventdata.MutableEventMetadata metadata = dataStore.metadata();
        synchronized (metadata) {
            metadata.installId = installId;
        }
        // Device identifier
        metadata = dataStore.metadata();
        String deviceId;
        // Both device ID reads happen under this manager's lock, and the result is written under
        // the metadata lock afterwards, so the two locks are never nested.
        synchronized (this) {
            deviceId = text.TextUtil.coalesce(store.install().deviceIdOverride(), store.install().deviceId());
        }
        synchronized (metadata) {
            metadata.deviceId = deviceId;
        }
        // Response identifier
        metadata = dataStore.metadata();
        final String responseId = stored.general.responseId;
        // A null or empty response ID is stored as null.
        metadata.setResponseId(text.TextUtil.isNullOrEmpty(responseId) ? null : responseId);
        // Identity data
        metadata = dataStore.metadata();
        metadata.setIdentity(store.data().identity());
        // Configuration collection
        dataStore.setAllowKeys(new ArrayList<>(Arrays.asList(stored.privacy.allowKeys)));
        dataStore.setDenyKeys(new ArrayList<>(Arrays.asList(stored.privacy.denyKeys)));
        // Each feature the stored response turns off adds its payload types. For example, sessions
        // off, push on, updates off and attribution on gives [SessionBegin, SessionEnd, Update].
        ArrayList<tracking.PayloadType> limits = new ArrayList<>();
        if (!stored.sessions.enabled) {
            limits.add(tracking.PayloadType.SessionBegin);
            limits.add(tracking.PayloadType.SessionEnd);
        }
        if (!stored.push.enabled) {
            limits.add(tracking.PayloadType.PushTokenAdd);
            limits.add(tracking.PayloadType.PushTokenRemove);
        }
        if (!stored.install.updatesEnabled) limits.add(tracking.PayloadType.Update);
        if (!stored.attribution.enabled) limits.add(tracking.PayloadType.GetAttribution);
        dataStore.setDisabledPayloadTypes(limits);
        dataStore.setAllowEvents(new ArrayList<>(Arrays.asList(stored.privacy.allowEvents)));
        dataStore.setDenyEvents(new ArrayList<>(Arrays.asList(stored.privacy.denyEvents)));
        // Event data
        metadata = dataStore.metadata();
        metadata.setInstallTime(store.install().installTimeMillis());
        metadata = dataStore.metadata();
        metadata.setProfileIdentifier(store.profile().identifier());
        metadata = dataStore.metadata();
        metadata.setIdentityLinks(store.data().identityLinks());
        metadata = dataStore.metadata();
        metadata.setLastClick(store.data().lastClick);
        eventdata.MutableDeviceData deviceData = dataStore.deviceData();
        deviceData.setDeeplink(store.data().deeplink());
        deviceData = dataStore.deviceData();
        deviceData.setInstallReferrer(store.data().installReferrer());
        deviceData = dataStore.deviceData();
        deviceData.setCustomDeviceIds(store.data().customDeviceIds());
        deviceData = dataStore.deviceData();
        deviceData.setAppLimitAdTracking(store.data().isAppLimitAdTracking());
        // Session timer
        final double windowSeconds = stored.timer.windowSeconds;
        // Any negative window becomes -1; other values go through Durations.secondsToMillis. For
        // example, -2.5 maps to -1.
        sessionTimer.setDuration(windowSeconds < 0.0 ? -1L : units.Durations.secondsToMillis(windowSeconds));
        // The payload settings are applied through a static call on PayloadType, so they affect
        // every user of those types, not just this manager.
        tracking.PayloadType.applySettings(stored.timer.payloadSettings);
        // Consent store
        final privacy.DefaultPrivacyProfileManager profiles = (privacy.DefaultPrivacyProfileManager) consentStore;
        // The profile list is replaced first; "_alat" then follows the stored app-level ad
        // tracking flag, and "_dlat" the device-level flag in the device data.
        profiles.setProfiles(new ArrayList<>(Arrays.asList(stored.privacy.profiles)));
        profiles.setProfileEnabled("_alat", store.data().isAppLimitAdTracking());
        profiles.setProfileEnabled("_dlat", dataStore.deviceData().isDeviceLimitAdTracking());
        // Event data
        dataStore.setProfileDenyKeys(profiles.denyKeys());
        dataStore.setProfileDenyPayloadTypes(profiles.denyPayloadTypes());
        // Instance state
        ((MutableInstanceState) this.config.instanceState).setTrackingEnabled(profiles.isTrackingEnabled());
        // Report GDPR
        updateGdpr();
        // Update initialization data
        if (store.init().hasResponse()) {
            // Init data is copied only when a stored response exists; otherwise the metadata keeps
            // whatever init data it had.
            metadata = dataStore.metadata();
            metadata.setInitData(store.init().response().data.values);
        }
        // SDK state
        dataStore.setDisabled(store.init().isDisabled());
    }

    /**
     * Load registered instance state
     */
    @WorkerThread
    public final void loadInstanceState() {
        // The whole reconciliation runs while holding the instance state's monitor. Every listener
        // registration removes this manager before adding it, so repeated calls leave a single
        // registration each time.
        final InstanceState instanceState = config.instanceState;
        synchronized (instanceState) {
            final statestore.DefaultStateStore store = (statestore.DefaultStateStore) this.stateHolder;
            final MutableInstanceState mutableState = (MutableInstanceState) instanceState;
            // Custom device identifiers
            @NonNull final json.JsonObject storedIds = store.data().customDeviceIds();
            // Values the app registered before loading are merged over the stored ones and
            // persisted; with nothing registered, the stored object is used as it is.
            if (((datapoints.DataPointStore) mutableState.customDeviceIds()).hasValues()) {
                storedIds.merge(((datapoints.DataPointStore) mutableState.customDeviceIds()).copyValues());
                store.data().setCustomDeviceIds(storedIds);
            }
            // The instance state's store is then replaced by the merged set, so the app-facing
            // values and the persisted values match.
            final datapoints.DataPointStore deviceIds = (datapoints.DataPointStore) mutableState.customDeviceIds();
            synchronized (deviceIds) {
                deviceIds.values.clear();
                deviceIds.values.merge(storedIds);
            }
            deviceIds.listeners.remove(this);
            deviceIds.listeners.add(this);
            // Track changes to the app ad tracking setting
            final boolean storedLimit = store.data().isAppLimitAdTracking();
            boolean hasSetting;
            synchronized (mutableState) {
                hasSetting = mutableState.appLimitAdTracking != null;
            }
            // A registered setting that differs from the stored one queues a job on gdprQueue
            // without starting it. With no registered setting, or an equal one, the stored value
            // is written back into the instance state.
            if (hasSetting && mutableState.isAppLimitAdTracking() != storedLimit) {
                // Create task
                @NonNull final jobs.Job task = identities.AdTrackingLimitJob.create(this, this.stateHolder, config, eventDataStore, permissionSource, mutableState.isAppLimitAdTracking());
                // Add to queue
                gdprQueue.offer(task);
            } else
                mutableState.setAppLimitAdTracking(storedLimit);
            mutableState.appLimitAdTrackingListeners.remove(this);
            mutableState.appLimitAdTrackingListeners.add(this);
            // Identity links
            final json.JsonObject linkStore = store.data().identityLinks();
            if (((datapoints.DataPointStore) mutableState.identityLinks()).hasValues()) {
                final json.JsonObject registered = ((datapoints.DataPointStore) mutableState.identityLinks()).copyValues();
                // The difference is taken before merge changes linkStore. For each key it returns
                // with a string value, an identity link job is queued; non-string entries are
                // skipped.
                final json.JsonObject diff = linkStore.difference(registered);
                linkStore.merge(registered);
                for (String name : diff.keys()) {
                    final String value = diff.getString(name, null);
                    if (value == null) continue;
                    // Create task
                    final jobs.Job task = identities.IdentityLinkJob.create(this, this.stateHolder, config, eventDataStore, permissionSource, name, value);
                    // Add to queue
                    linkQueue.offer(task);
                }
            }
            // The registered link store is overwritten with the merged links, so later
            // onDataPointSet calls compare against the same set that was persisted.
            final datapoints.DataPointStore links = (datapoints.DataPointStore) mutableState.identityLinks();
            synchronized (links) {
                links.values.clear();
                links.values.merge(linkStore);
            }
            links.listeners.remove(this);
            links.listeners.add(this);
            // Deferred deeplink prefetch
            if (((datapoints.DataPointStore) mutableState.deeplinkPrefetch()).hasValues()) {
                final eventdata.MutableEventMetadata metadata = ((eventdata.DefaultEventDataStore) eventDataStore).metadata();
                metadata.setDeeplinkPrefetch(((datapoints.DataPointStore) mutableState.deeplinkPrefetch()).copyValues());
            }
            final datapoints.DataPointStore prefetchStore = (datapoints.DataPointStore) mutableState.deeplinkPrefetch();
            prefetchStore.listeners.remove(this);
            prefetchStore.listeners.add(this);
            // Add privacy profiles
            for (privacy.PrivacyProfile profile : mutableState.pendingPrivacyProfiles())
                ((privacy.DefaultPrivacyProfileManager) consentStore).registerProfile(profile);
            // Profile states are applied after every pending profile is registered, and the
            // privacy listener is attached only afterwards.
            for (Map.Entry<String, Boolean> entry : mutableState.pendingProfileStates().entrySet())
                ((privacy.DefaultPrivacyProfileManager) consentStore).setProfileEnabled(entry.getKey(), entry.getValue());
            mutableState.privacyProfileListeners.remove(this);
            mutableState.privacyProfileListeners.add(this);
            // Process instant app flag
            final boolean wasInstantApp = store.install().wasInstantApp();
            // The stored flag is true only when config supports instant apps and config.instantApp
            // is set.
            store.install().setInstantApp(config.isInstantAppSupported() && config.instantApp);
            // wasInstantApp was read before setInstantApp overwrote the stored flag. So this compares
            // the previous run with the current one: a move from instant app to full app resets
            // the last sent time to 0 and clears the send history.
            if (config.isInstantAppSupported() && wasInstantApp && !config.instantApp) {
                // Reset send state
                store.data().setLastSentTime(0L);
                store.data().setSendHistory(new send.SendHistory());
            }
            // Consent provider
            mutableState.consentListeners.remove(this);
            mutableState.consentListeners.add(this);
            // Initial consent
            if (mutableState.consentStatus() != privacy.ConsentStatus.NOT_ANSWERED) {
                store.consent().setStatus(mutableState.consentStatus());
                store.consent().setTimeMillis(System.currentTimeMillis());
            }
            mutableState.setConsentStatus(store.consent().status());
            // The start-state listener is attached last, so onStartStateChanged can only arrive
            // once the reconciliation above is done.
            mutableState.stateListeners.remove(this);
            mutableState.stateListeners.add(this);
        }
    }

    /**
     * Start all task queues
     */
    @WorkerThread
    public final void startQueues() {
        // startQueue starts a queue's head only when the state store is loaded and the head is
        // neither completed nor not ready; a started head stays queued until onJobCompleted
        // removes it. Queues are tried in this fixed order.
        startQueue(deviceQueue);
        startQueue(attributionQueue);
        startQueue(dataTaskQueue);
        startQueue(gdprQueue);
        startQueue(linkQueue);
        startQueue(sessionQueue);
        startQueue(deeplinkQueue);
    }

    /**
     * Start attribution
     */
    @WorkerThread
    public final void startAttribution() {
        // The rotation state is prepared only when the init job has not started; the job is posted
        // with startJob in either case. The three rotation fields are read from the stored init
        // state, each under that state's lock.
        if (!this.attributionTask.isStarted()) {
            final statestore.DefaultStateStore store = (statestore.DefaultStateStore) this.stateHolder;
            // Load previous rotation state
            final tracking.PayloadType state = tracking.PayloadType.Init;
            statestore.InitState initState = store.init();
            final int rotationId;
            synchronized (initState) {
                rotationId = initState.rotationId;
            }
            initState = store.init();
            final int rotationIndex;
            synchronized (initState) {
                rotationIndex = initState.rotationIndex;
            }
            initState = store.init();
            final boolean rotationComplete;
            synchronized (initState) {
                rotationComplete = initState.rotationComplete;
            }
            // The rotation fields live on the PayloadType.Init constant, so its monitor guards
            // them for every user of that constant.
            synchronized (state) {
                state.rotationId = rotationId;
                state.rotationIndex = rotationIndex;
                state.rotationComplete = rotationComplete;
                // Select the entry for the current UTC day
                final Date date = new Date(System.currentTimeMillis());
                final DateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
                day.setTimeZone(TimeZone.getTimeZone("UTC"));
                final String name = day.format(date);
                // The current UTC day is formatted as eight digits, yyyyMMdd, with a US locale,
                // and then parsed into an int, with 0 given as the default.
                final int today = text.TextUtil.parseInt(name, 0);
                // Lookup entry
                final rotation.RotationSchedule schedule = state.rotationSchedule == null ? new rotation.RotationSchedule() : state.rotationSchedule;
                final rotation.RotationEntry entry = schedule.entryForDay(today);
                // Process values
                if (entry == null) {
                    state.rotationId = 0;
                    state.rotationIndex = 0;
                    state.rotationComplete = false;
                } else {
                    // Check batch
                    final int id = entry.id();
                    // A new batch ID restarts the index and clears the completion flag. An index
                    // at or past the entry's item count then wraps to 0: with 3 items, a stored
                    // index of 3 becomes 0.
                    if (rotationId != id) {
                        state.rotationId = id;
                        state.rotationIndex = 0;
                        state.rotationComplete = false;
                    }
                    // Check iteration
                    if (state.rotationIndex >= entry.items().length)
                        state.rotationIndex = 0;
                }
            }
            // Save state
            initState = store.init();
            // The adjusted values are read back under the constant's lock and written into the
            // stored init state one field at a time.
            final int newRotationId;
            synchronized (state) {
                newRotationId = state.rotationId;
            }
            initState.setRotationId(newRotationId);
            initState = store.init();
            final int newRotationIndex;
            synchronized (state) {
                newRotationIndex = state.rotationIndex;
            }
            initState.setRotationIndex(newRotationIndex);
            initState = store.init();
            final boolean newRotationComplete;
            synchronized (state) {
                newRotationComplete = state.rotationComplete;
            }
            initState.setRotationComplete(newRotationComplete);
        }
        // Queue the task
        startJob(this.attributionTask);
    }

    /**
     * The event's data is the stored event values with the payload's values merged over them.
     */
    @WorkerThread
    public synchronized void trackEvent(@NonNull String name, long timestamp, @NonNull events.EventData payload) {
        final statestore.DataState data = ((statestore.DefaultStateStore) stateHolder).data();
        json.JsonObject values;
        synchronized (data) {
            values = data.eventValues;
        }
        // The stored values are copied before merging, so building the event leaves the persisted
        // eventValues unchanged. For example, stored {a:1,b:2} with payload {b:3} gives event data
        // {a:1,b:3}.
        @NonNull final json.JsonObject local = values.copy();
        local.merge(payload.values);
        @NonNull final json.JsonObject event = json.JsonMap.create();
        // The payload body has exactly two keys, event_name and event_data, and is queued as an
        // Event payload with the caller's timestamp.
        event.setJsonElement("event_name", new json.JsonPrimitive(name));
        event.setJsonElement("event_data", local);
        queuePayload(new payloads.Payload(tracking.PayloadType.Event, timestamp, event));
    }

    @WorkerThread
    public synchronized void queuePayload(@NonNull payloads.Payload payload) {
        // Each payload gets its own SendJob at the tail of dataTaskQueue; it starts at once only
        // if it is now the head.
        @NonNull final send.SendJob task = new send.SendJob(this, stateHolder, config, eventDataStore, permissionSource, payload);
        // Queue the task
        dataTaskQueue.offer(task);
        startQueue(dataTaskQueue);
    }

    @WorkerThread
    public synchronized void addEventValues(@NonNull json.JsonObject map) {
        // Event values are merged into a copy and saved back, so later trackEvent calls include
        // them; events already queued are unaffected.
        final statestore.DataState data = ((statestore.DefaultStateStore) stateHolder).data();
        json.JsonObject values;
        synchronized (data) {
            values = data.eventValues;
        }
        @NonNull final json.JsonObject local = values.copy();
        local.merge(map);
        ((statestore.DefaultStateStore) stateHolder).data().setEventValues(local);
    }

    @WorkerThread
    public synchronized void addProfileValues(@NonNull json.JsonObject map) {
        // Same copy, merge and save-back pattern as for event values, applied to the profile
        // values.
        final statestore.ProfileState profile = ((statestore.DefaultStateStore) stateHolder).profile();
        json.JsonObject values;
        synchronized (profile) {
            values = profile.values;
        }
        @NonNull final json.JsonObject local = values.copy();
        local.merge(map);
        ((statestore.DefaultStateStore) stateHolder).profile().setValues(local);
    }

    /**
     * Only registers for the load callback; onLoaded then starts the init job.
     */
    public synchronized void listenForStateLoad() {
        // Wait for the state store to load
        ((storage.BaseStore) stateHolder).addLoadListener(this);
    }

    @WorkerThread
    public synchronized void registerListeners() {
        // The six sub-stores get a plain add, while the privacy profile and identity listener
        // lists use remove-then-add to avoid a second entry for this manager.
        final statestore.DefaultStateStore store = (statestore.DefaultStateStore) stateHolder;
        // State change events
        //noinspection ConstantConditions,RedundantSuppression
        store.sessions().addListener(this);
        //noinspection ConstantConditions,RedundantSuppression
        store.payloads().addListener(this);
        //noinspection ConstantConditions,RedundantSuppression
        store.attribution().addListener(this);
        //noinspection ConstantConditions,RedundantSuppression
        store.deeplinks().addListener(this);
        //noinspection ConstantConditions,RedundantSuppression
        store.pushTokens().addListener(this);
        //noinspection ConstantConditions,RedundantSuppression
        store.network().addListener(this);
        // Add privacy profile listener
        final privacy.DefaultPrivacyProfileManager profiles = (privacy.DefaultPrivacyProfileManager) consentStore;
        //noinspection ConstantConditions,RedundantSuppression
        profiles.listeners.remove(this);
        //noinspection ConstantConditions,RedundantSuppression
        profiles.listeners.add(this);
        // Add identity listener
        final registry.DefaultIdentityRegistry identities = (registry.DefaultIdentityRegistry) identityRegistry;
        //noinspection ConstantConditions,RedundantSuppression
        identities.listeners.remove(this);
        //noinspection ConstantConditions,RedundantSuppression
        identities.listeners.add(this);
    }

    /**
     * The store has loaded: run the startup.
     */
    @Override
    @WorkerThread
    public void onLoaded() {
        // Starts the init job directly on the thread that delivers the load callback, not through
        // startJob.
        initTask.start();
    }

    /**
     * A finished job leaves its queue, so the next one can start.
     */
    @Override
    @WorkerThread
    public synchronized void onJobCompleted(@NonNull jobs.Job job) {
        // The job is removed from all seven queues, since the callback does not say which queue
        // held it; ArrayDeque.remove drops only the first equal element.
        for (ArrayDeque<jobs.Job> queue : Arrays.asList(dataTaskQueue, deviceQueue, attributionQueue, deeplinkQueue, sessionQueue, gdprQueue, linkQueue))
            queue.remove(job);
        // Restarting every queue lets the new head of the emptied queue start, and retries heads
        // of the other queues that were not ready before.
        startQueues();
    }

    /**
     * Resuming an activity has no effect on session handling here.
     */
    @Override
    @WorkerThread
    public synchronized void onActivityResumed(@NonNull Activity activity) {
    }
}
