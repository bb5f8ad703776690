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

    /** Sends /marker last (sends go out in order) and returns the paths received up to it. */
    private List<String> sentUpToMarker() throws InterruptedException {
        final VastVideoConfig marker = new VastVideoConfig();
        marker.getSkipTrackers().add(t("/marker"));
        utils.sendSkipNotification(marker);
        // Polls every 10 ms, for at most about 5 s.
        for (int i = 0; i < 500 && server.requestsTo("/marker").isEmpty(); i++) Thread.sleep(10);
        final List<String> paths = new ArrayList<>();
        server.requests.forEach(r -> paths.add(r.path));
        return paths;
    }

    @Test
    public void eachMethodSendsExactlyItsTrackersWithTheMediaUrlFilledIn() throws Exception {
        final VastVideoConfig c = new VastVideoConfig();
        c.getAbsoluteTrackers().addAll(asList(new VastAbsoluteProgressTracker(server.url() + "/start", 0), new VastAbsoluteProgressTracker(server.url() + "/start2", 0)));
        for (String q : new String[] {"/q1", "/q2", "/q3"}) c.getFractionalTrackers().add(new VastFractionalProgressTracker(server.url() + q, .25f));
        c.getCompleteTrackers().addAll(asList(t("/done1"), t("/done2")));
        final VastCompanionAdConfig companion = new VastCompanionAdConfig();
        companion.getCreativeViewTrackers().add(t("/imp"));
        companion.getClickTrackers().add(t("/click"));
        // The null companion config is skipped, so /imp and /click are sent once.
        c.getVastCompanionAdConfigs().addAll(asList(companion, null));
        c.getSkipTrackers().add(t("/skip"));
        c.setNetworkMediaFileUrl("http://cdn.example/v.mp4?a=1&b=2");
        // [ASSETURI] is replaced by the URL-encoded media file URL, as the expected /pause path
        // shows.
        c.getPauseTrackers().add(t("/pause?asset=[ASSETURI]"));
        c.getResumeTrackers().add(t("/resume"));
        // The tracker with an empty URL sends nothing.
        c.getCloseTrackers().addAll(asList(t("/close"), new VastTracker("")));
        // Per the expected list, progress 0 sends only /start, the fractional trackers /q1 to /q3
        // follow, 100 sends both complete trackers, and the repeat at 10 sends nothing.
        for (int progress : new int[] {0, 25, 50, 75, 100, 10}) utils.sendProgressNotification(progress, c);
        utils.sendCompanionImpNotification(c);
        utils.sendCompanionClickNotification(c);
        utils.sendSkipNotification(c);
        utils.sendPauseNotification(c);
        utils.sendResumeNotification(c);
        utils.sendCloseNotification(c);
        c.getFractionalTrackers().remove(2);
        // With q3 removed and the others already sent, progress 75 sends nothing new.
        utils.sendProgressNotification(75, c);
        c.getAbsoluteTrackers().get(0).setTracked();
        c.getAbsoluteTrackers().add(new VastAbsoluteProgressTracker(server.url() + "/late", 9000));
        c.getFractionalTrackers().get(1).setTracked();
        // At 3000 of 10000 ms, per the expected list, /start2 and /q1 go out, but not the first
        // start tracker or q2, both marked tracked, and not /late at 9000 ms.
        utils.sendUntriggerNotification(c, 3000, 10000);
        final VastVideoConfig noQuartiles = new VastVideoConfig();
        noQuartiles.getCompleteTrackers().add(t("/done3"));
        // Progress 100 with no fractional trackers still sends the complete tracker.
        utils.sendProgressNotification(100, noQuartiles);
        assertEquals(asList("/start", "/q1", "/q2", "/q3", "/done1", "/done2", "/imp", "/click", "/skip",
                "/pause?asset=http%3A%2F%2Fcdn.example%2Fv.mp4%3Fa%3D1%26b%3D2", "/resume", "/close",
                "/start2", "/q1", "/done3", "/marker"), sentUpToMarker());
    }

    @Test
    public void nullConfigSendsNothing() throws Exception {
        utils.sendUntriggerNotification(null, 1000, 2000);
        utils.sendProgressNotification(0, null);
        utils.sendCompanionImpNotification(null);
        utils.sendCompanionClickNotification(null);
        utils.sendPauseNotification(null);
        utils.sendResumeNotification(null);
        utils.sendCloseNotification(null);
        // Given null, every method returns without sending or throwing; the only request is the
        // marker.
        assertEquals(asList("/marker"), sentUpToMarker());
    }
}
