package com.tp.adx.sdk.tracking;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.tp.vast.VastAbsoluteProgressTracker;
import com.tp.vast.VastCompanionAdConfig;
import com.tp.vast.VastFractionalProgressTracker;
import com.tp.vast.VastTracker;
import com.tp.vast.VastVideoConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InnerVastNotificationUtilsTest {

    private final StandInServer server = new StandInServer();
    private final InnerVastNotificationUtils utils = InnerVastNotificationUtils.getInstance();

    public InnerVastNotificationUtilsTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.close();
    }

    private VastTracker t(String path) {
        return new VastTracker(server.url() + path);
    }

    private VastAbsoluteProgressTracker abs(String path, int ms) {
        return new VastAbsoluteProgressTracker(server.url() + path, ms);
    }

    private VastFractionalProgressTracker frac(String path, float fraction) {
        return new VastFractionalProgressTracker(server.url() + path, fraction);
    }

    private VastCompanionAdConfig companion(String name) {
        VastCompanionAdConfig companion = new VastCompanionAdConfig();
        companion.getCreativeViewTrackers().add(t("/imp" + name));
        companion.getClickTrackers().add(t("/click" + name));
        return companion;
    }

    /** Sends /marker last (sends are serial) and returns the paths received up to it. */
    private List<String> sentUpToMarker() throws InterruptedException {
        VastVideoConfig c = new VastVideoConfig();
        c.getSkipTrackers().add(t("/marker"));
        utils.sendSkipNotification(c);
        for (int i = 0; i < 500 && server.requestsTo("/marker").isEmpty(); i++) {
            Thread.sleep(10);
        }
        List<String> paths = new ArrayList<>();
        server.requests.forEach(r -> paths.add(r.path));
        return paths;
    }

    @Test
    public void eachMethodSendsExactlyItsTrackers() throws Exception {
        VastVideoConfig c = new VastVideoConfig();
        c.getAbsoluteTrackers().addAll(asList(abs("/start", 0), abs("/start2", 0)));
        c.getFractionalTrackers().addAll(asList(frac("/q1", .25f), frac("/q2", .5f), frac("/q3", .75f)));
        c.getCompleteTrackers().addAll(asList(t("/done1"), t("/done2")));
        c.getVastCompanionAdConfigs().addAll(asList(companion("A"), null, companion("B")));
        c.getSkipTrackers().add(t("/skip"));
        c.getPauseTrackers().add(t("/pause"));
        c.getResumeTrackers().add(t("/resume"));
        c.getCloseTrackers().addAll(asList(t("/close"), new VastTracker(""), new VastTracker(null)));
        for (int progress : new int[] {0, 25, 50, 75, 100, 10}) {
            utils.sendProgressNotification(progress, c);
        }
        utils.sendCompanionImpNotification(c);
        utils.sendCompanionClickNotification(c);
        utils.sendSkipNotification(c);
        utils.sendPauseNotification(c);
        utils.sendResumeNotification(c);
        utils.sendCloseNotification(c);
        VastVideoConfig two = new VastVideoConfig();
        two.getFractionalTrackers().addAll(asList(frac("/h1", .25f), frac("/h2", .5f)));
        utils.sendProgressNotification(75, two);
        utils.sendProgressNotification(50, two);
        VastVideoConfig u = new VastVideoConfig();
        VastAbsoluteProgressTracker fired = abs("/fired", 0);
        fired.setTracked();
        u.getAbsoluteTrackers().addAll(asList(fired, abs("/at3s", 3000), abs("/abs9s", 9000)));
        u.getFractionalTrackers().addAll(asList(frac("/f25", .25f), frac("/f50", .5f)));
        utils.sendUntriggerNotification(u, 3000, 10000);

        assertEquals(asList("/start", "/q1", "/q2", "/q3", "/done1", "/done2", "/impA", "/impB", "/clickA",
                "/clickB", "/skip", "/pause", "/resume", "/close", "/h2", "/at3s", "/f25", "/marker"),
                sentUpToMarker());
    }

    @Test
    public void assetUriIsFilledWithEncodedMediaUrl() throws Exception {
        VastVideoConfig c = new VastVideoConfig(), noMedia = new VastVideoConfig();
        c.setNetworkMediaFileUrl("http://cdn.example/v.mp4?a=1&b=2");
        c.getPauseTrackers().add(t("/p?asset=[ASSETURI]"));
        noMedia.getPauseTrackers().add(t("/n?asset=[ASSETURI]"));
        utils.sendPauseNotification(c);
        utils.sendPauseNotification(noMedia);

        assertEquals(asList("/p?asset=http%3A%2F%2Fcdn.example%2Fv.mp4%3Fa%3D1%26b%3D2", "/n?asset=", "/marker"),
                sentUpToMarker());
    }

    @Test
    public void nullConfigSendsNothing() throws Exception {
        utils.sendUntriggerNotification(null, 1000, 2000);
        utils.sendProgressNotification(0, null);
        utils.sendCompanionImpNotification(null);
        utils.sendCompanionClickNotification(null);
        utils.sendSkipNotification(null);
        utils.sendPauseNotification(null);
        utils.sendResumeNotification(null);
        utils.sendCloseNotification(null);

        assertEquals(asList("/marker"), sentUpToMarker());
    }
}
