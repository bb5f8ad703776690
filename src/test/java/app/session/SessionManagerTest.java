package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import json.JsonPrimitive;
import stubs.StandInServer;

/** Each job of the tracker, through SessionManager with the real store, dispatcher and jobs, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    /**
     * Privacy profiles spliced into Init replies; the tests show _alat removing device_id once app
     * limit ad tracking is on.
     */
    private static final String PROFILES = "'profiles': [{'name': '_gdpr', 'deny_payload_types': ['Init']}, {'name': '_alat', 'deny_keys': ['device_id']}]";
    private StandInServer server;
    private TrackerConfig config;
    private SessionManager manager;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        final JSONObject settings = new JSONObject();
        // PayloadType settings are static, so every test re-points all types here, which also
        // undoes a rotation() change from an earlier test.
        for (tracking.PayloadType type : tracking.PayloadType.values())
            settings.put(type.name(), new JSONObject().put("url", server.url() + "/" + type.name()));
        tracking.PayloadType.applySettings(new json.JsonMap(settings));
        configure(false);
    }

    @After
    public void tearDown() {
        server.close();
        // Quits the worker thread so the next test's config runs on its own worker.
        config.dispatcher.worker.quit();
    }

    private void configure(boolean started) {
        // The earlier worker is quit first so that two workers never serve one test.
        if (config != null) config.dispatcher.worker.quit();
        config = new TrackerConfig(RuntimeEnvironment.getApplication(), "app-1");
        config.instanceState.setStarted(started);
    }

    private void start(String initReply) {
        // Registered before the manager is built, since loading sends Init.
        server.reply("/Init", initReply);
        manager = new SessionManager(config);
        manager.listenForStateLoad();
        idle();
    }

    private json.JsonMap map(String json) throws Exception {
        return new json.JsonMap(new JSONObject(json));
    }

    private void idle() {
        // Runs the tasks queued on the worker's looper; tests call it after each change whose
        // handling is posted there.
        shadowOf(config.dispatcher.worker.getLooper()).idle();
    }

    private MutableInstanceState state() {
        return (MutableInstanceState) config.instanceState;
    }

    private statestore.DefaultStateStore store() {
        return (statestore.DefaultStateStore) manager.stateHolder;
    }

    private eventdata.DefaultEventDataStore data() {
        return (eventdata.DefaultEventDataStore) manager.eventDataStore;
    }

    private List<String> paths() {
        final List<String> paths = new ArrayList<>();
        for (StandInServer.Request request : server.requests) paths.add(request.path);
        return paths;
    }

    private JSONObject sent(String path) throws Exception {
        final List<StandInServer.Request> requests = server.requestsTo(path);
        // The data object from the body of the latest request to path.
        return new JSONObject(requests.get(requests.size() - 1).body).getJSONObject("data");
    }

    private void track(String name) throws Exception {
        // Fixed time 1000 and price 5, the value later tests expect to win over stored values.
        manager.trackEvent(name, 1000L, new events.EventData(map("{'price': 5}")));
    }

    @Test
    public void createListsMetadataAndModules() {
        start("{}");
        final eventdata.MutableEventMetadata metadata = data().metadata();
        assertEquals("app-1", metadata.appId);
        assertEquals("18", metadata.protocolVersion);
        assertEquals(config.sdkVersion, metadata.sdkVersion);
        assertEquals(config.sdkFlavor, metadata.sdkFlavor);
        assertEquals("core", metadata.modules);
        // Log entry 1 under Tracker/Controller is the module list.
        assertEquals("core", ShadowLog.getLogsForTag("Tracker/Controller").get(1).msg);
        // 30000 ms is the SessionTimer default when the reply sets no window.
        assertEquals(30000L, manager.sessionTimer.duration);
    }

    @Test
    public void loadStartsInitThenSessionAndAppliesTheReply() {
        state().setStarted(true);
        start("{'general': {'response_id': 'r1'}, 'push': {'enabled': false}, 'timer': {'window_seconds': 60}}");
        // With the instance started before load, the session begins after Init.
        assertEquals(List.of("/Init", "/SessionBegin"), paths());
        assertTrue(store().init().hasResponse());
        assertEquals("r1", data().metadata().responseId);
        // push.enabled false disables exactly the two push token types.
        assertEquals(List.of(tracking.PayloadType.PushTokenAdd, tracking.PayloadType.PushTokenRemove), data().disabledPayloadTypes);
        // window_seconds 60 becomes 60000 ms.
        assertEquals(60000L, manager.sessionTimer.duration);
    }

    @Test
    public void negativeWindowTurnsSessionsOffAndDisabledTrackerSendsNothing() throws Exception {
        state().setStarted(true);
        start("{'general': {'disabled': true}, 'timer': {'window_seconds': -5}}");
        // A negative window maps to -1, which SessionJob treats as sessions off, so no
        // /SessionBegin appears below.
        assertEquals(-1L, manager.sessionTimer.duration);
        track("buy");
        // general.disabled drops the event, leaving only the Init request.
        assertEquals(List.of("/Init"), paths());
    }

    @Test
    public void consentDrivesGdprAndTracking() throws Exception {
        start("{'privacy': {'gdpr': {'applies': true, 'consent_required': true}, " + PROFILES + "}}");
        // Consent that is required but not yet given keeps tracking off.
        assertFalse(state().trackingEnabled);
        state().setConsentStatus(privacy.ConsentStatus.GRANTED);
        idle();
        assertEquals(privacy.ConsentStatus.GRANTED, store().consent().status());
        track("kept");
        // The gdpr time sent with the event is the stored consent time in seconds.
        assertEquals(store().consent().timeMillis / 1000L, sent("/Event").getJSONObject("gdpr").getLong("time"));
        state().setConsentStatus(privacy.ConsentStatus.DECLINED);
        idle();
        assertFalse(state().trackingEnabled);
        // After the decline, this event never reaches the server.
        track("dropped");
        assertEquals(List.of("/Init", "/Event"), paths());
    }

    @Test
    public void identityLinksAreSentOnceAndStored() throws Exception {
        state().identityLinks().set("email", new JsonPrimitive("a@b.c"));
        start("{}");
        state().identityLinks().set("count", new JsonPrimitive(5));
        idle();
        assertEquals("a@b.c", store().data().identityLinks().getString("email", null));
        // Starts over with the stored links; setting the same email again must not send it again.
        configure(false);
        state().identityLinks().set("email", new JsonPrimitive("a@b.c"));
        start("{}");
        // One /IdentityLink, before the first Init, and one Init per start.
        assertEquals(List.of("/IdentityLink", "/Init", "/Init"), paths());
        assertEquals("a@b.c", sent("/IdentityLink").getString("email"));
    }

    @Test
    public void customDeviceIdIsStoredAndSent() throws Exception {
        start("{}");
        state().customDeviceIds().set("shop_id", new JsonPrimitive("s-9"));
        idle();
        assertEquals("s-9", store().data().customDeviceIds().getString("shop_id", null));
        track("buy");
        assertEquals("s-9", sent("/Event").getJSONObject("custom_device_ids").getString("shop_id"));
    }

    @Test
    public void deeplinkPrefetchIsCopiedIntoMetadata() {
        start("{}");
        state().deeplinkPrefetch().set("url", new JsonPrimitive("app://x"));
        state().deeplinkPrefetch().set("clicked", new JsonPrimitive(true));
        idle();
        // Keys keep the order in which they were set.
        assertEquals(List.of("url", "clicked"), data().metadata().deeplinkPrefetch.keys());
    }

    @Test
    public void appLimitAdTrackingIsSavedAndApplied() throws Exception {
        start("{'privacy': {" + PROFILES + "}}");
        state().setAppLimitAdTracking(true);
        idle();
        assertTrue(store().data().isAppLimitAdTracking());
        assertTrue(data().deviceData().appLimitAdTracking);
        track("buy");
        // _alat denies device_id once app limit ad tracking is on, and the flag itself is still
        // sent.
        assertFalse(sent("/Event").has("device_id"));
        assertTrue(sent("/Event").getBoolean("app_limit_ad_tracking"));
    }

    @Test
    public void startStateResumesOrRenewsTheSession() throws Exception {
        state().setStarted(true);
        start("{'timer': {'window_seconds': 60}}");
        // Turning the instance off and on within the 60 s window resumes the session, so only
        // another Init is sent.
        state().setStarted(false);
        state().setStarted(true);
        idle();
        assertEquals(List.of("/Init", "/SessionBegin", "/Init"), paths());
        // A 0 ms window makes any pause end the session.
        manager.sessionTimer.setDuration(0L);
        state().setStarted(false);
        idle();
        // Waits so that now minus pauseTime is above 0 when the job runs again; SessionJob then
        // queues SessionEnd at the pause time and a new SessionBegin.
        Thread.sleep(5);
        state().setStarted(true);
        idle();
        assertEquals(List.of("/Init", "/SessionBegin", "/Init", "/SessionEnd", "/SessionBegin", "/Init"), paths());
    }

    @Test
    public void queuedPayloadsGoInOrderAndAFailedOneIsRetried() throws Exception {
        start("{}");
        // The first event fails with 500 and is retried once the status is set back.
        server.status("/Event", 500);
        track("first");
        server.status("/Event", 200);
        track("second");
        final List<StandInServer.Request> events = server.requestsTo("/Event");
        // The failed first request, its retry, then the second event, so order holds across the
        // retry.
        assertEquals(3, events.size());
        assertTrue(events.get(1).body.contains("first"));
        assertTrue(events.get(2).body.contains("second"));
        assertTrue(manager.dataTaskQueue.isEmpty());
        // Only the two successful sends are counted.
        assertEquals(2, store().data().sendHistory().count(tracking.PayloadType.Event));
    }

    @Test
    public void eventsCarryStoredValuesLessDeniedNamesAndKeys() throws Exception {
        // allow_keys wins over deny_keys for app_id, so app_id stays while device_id is removed.
        start("{'privacy': {'deny_events': ['secret'], 'deny_keys': ['app_id', 'device_id'], 'allow_keys': ['app_id']}}");
        manager.addEventValues(map("{'user': 'u1', 'price': 1}"));
        track("secret");
        track("buy");
        // The denied event name is dropped before sending.
        assertEquals(1, server.requestsTo("/Event").size());
        assertEquals("buy", sent("/Event").getString("event_name"));
        assertEquals("app-1", sent("/Event").getString("app_id"));
        assertFalse(sent("/Event").has("device_id"));
        // Stored event values are merged under the event's own: the event's price 5 replaces the
        // stored 1, and stored keys come first.
        assertEquals("{\"user\":\"u1\",\"price\":5}", sent("/Event").getJSONObject("event_data").toString());
    }

    @Test
    public void eventAndProfileValuesArePersisted() throws Exception {
        start("{}");
        manager.addEventValues(map("{'a': 1}"));
        manager.addEventValues(map("{'b': 2}"));
        manager.addProfileValues(map("{'tier': 'gold'}"));
        final String installId = store().install().installId;
        configure(false);
        manager = new SessionManager(config);
        // Runs the new manager's posted work before listenForStateLoad is called.
        idle();
        manager.listenForStateLoad();
        idle();
        // The install id survives the restart, and Init is sent once per start.
        assertEquals(installId, store().install().installId);
        assertEquals(2, server.requestsTo("/Init").size());
        assertEquals(List.of("a", "b"), store().data().eventValues.keys());
        assertEquals("gold", store().profile().values.getString("tier", null));
    }

    /** Only Init is named: the other types keep their URLs. A later batch is not yet due. */
    private void rotation(int id, String first, String second) throws Exception {
        tracking.PayloadType.applySettings(map("{'Init': {'rotation': [{'day': 20000101, 'id': " + id + ", 'items': ['" + server.url() + first + "', '"
                + server.url() + second + "']}, {'day': 29991231, 'id': 9, 'items': []}]}}"));
    }

    @Test
    public void attributionFollowsTheDaysRotation() throws Exception {
        rotation(7, "/a", "/b");
        // With rotation 7, /a fails first, so the stored index moves to 1 and Init goes on to /b.
        server.status("/a", 500);
        start("{}");
        assertEquals(1, store().init().rotationIndex);
        // Posted so that startAttribution runs on the worker, as the rest of the manager's work
        // does.
        config.dispatcher.post(manager::startAttribution);
        idle();
        server.status("/a", 200);
        store().init().setRotationIndex(2);
        config.dispatcher.post(manager::startAttribution);
        idle();
        rotation(8, "/c", "/d");
        store().init().setRotationIndex(1);
        config.dispatcher.post(manager::startAttribution);
        idle();
        track("buy");
        // Per the expected paths, no /Init appears, since Init now goes to rotation URLs. Index 2,
        // past the two items, reaches /a again, and the new id 8 starts at its first item /c even
        // though the index was set to 1.
        assertEquals(List.of("/a", "/b", "/a", "/c", "/Event"), paths());
        assertEquals(8, store().init().rotationId);
    }

    @Test
    public void anExceptionInPostedWorkIsLogged() {
        start("{}");
        config.dispatcher.post(() -> {
            throw new IllegalStateException("boom");
        });
        idle();
        // The thrown message is logged, and the worker keeps running, since idle returns.
        assertTrue(ShadowLog.getLogsForTag("Tracker/Controller").stream().anyMatch(log -> log.msg.contains("boom")));
    }

    @Test
    public void movingFromInstantToFullAppResetsSendState() throws Exception {
        config.instantApp = true;
        start("{}");
        track("buy");
        assertTrue(store().data().lastSentTime > 0);
        // The new config does not set instantApp, and the send time and send history of the
        // instant run are expected to be reset.
        configure(false);
        start("{}");
        assertEquals(0L, store().data().lastSentTime);
        assertEquals(0, store().data().sendHistory().count(tracking.PayloadType.Event));
    }

    @Test
    public void privacyProfilesFilterTheNextPayload() throws Exception {
        // Profile quiet denies the key app_id and the type IdentityLink; it is registered before
        // start and enabled after load.
        state().pendingPrivacyProfiles().add(new privacy.PrivacyProfile("quiet", List.of("app_id"), List.of(tracking.PayloadType.IdentityLink)));
        start("{}");
        ((privacy.DefaultPrivacyProfileManager) manager.consentStore).setProfileEnabled("quiet", true);
        idle();
        // Enabling copies the profile's deny keys into the event data store.
        assertEquals(List.of("app_id"), data().profileDenyKeys);
        track("buy");
        state().identityLinks().set("email", new JsonPrimitive("a@b.c"));
        idle();
        // The identity link set after enabling is not sent, and the event lacks app_id.
        assertEquals(List.of("/Init", "/Event"), paths());
        assertFalse(sent("/Event").has("app_id"));
    }
}
