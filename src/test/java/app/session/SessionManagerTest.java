package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    private StandInServer server;
    private TrackerConfig config;
    private SessionManager manager;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        final JSONObject settings = new JSONObject();
        for (tracking.PayloadType type : tracking.PayloadType.values())
            settings.put(type.name(), new JSONObject().put("url", server.url() + "/" + type.name()));
        tracking.PayloadType.applySettings(new json.JsonMap(settings));
    }

    @After
    public void tearDown() {
        server.close();
        if (config != null) config.dispatcher.worker.quit();
    }

    private SessionManager start(String initReply) {
        server.reply("/Init", initReply);
        config = new TrackerConfig(RuntimeEnvironment.getApplication(), "app-1");
        ((MutableInstanceState) config.instanceState).setStarted(true);
        manager = new SessionManager(config);
        manager.listenForStateLoad();
        idle();
        return manager;
    }

    private void idle() {
        shadowOf(config.dispatcher.worker.getLooper()).idle();
    }

    private List<String> paths() {
        final List<String> paths = new java.util.ArrayList<>();
        for (StandInServer.Request request : server.requests) paths.add(request.path);
        return paths;
    }

    @Test
    public void loadsAndStarts() {
        start("{\"general\": {\"response_id\": \"r1\"}, \"timer\": {\"window_seconds\": 60}}");
        assertEquals(List.of("/Init", "/SessionBegin"), paths());
        assertEquals("r1", ((eventdata.DefaultEventDataStore) manager.eventDataStore).metadata().responseId);
        assertEquals(60000L, manager.sessionTimer.duration);
        System.out.println(server.requests);
    }
}
