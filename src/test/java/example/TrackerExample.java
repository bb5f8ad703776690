package example;

import static org.robolectric.Shadows.shadowOf;

import com.tp.adx.sdk.tracking.InnerVastNotificationUtils;
import com.tp.vast.VastAbsoluteProgressTracker;
import com.tp.vast.VastCompanionAdConfig;
import com.tp.vast.VastFractionalProgressTracker;
import com.tp.vast.VastTracker;
import com.tp.vast.VastVideoConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/** The app's part: start the tracker against the stand-in server, use it, play a VAST ad, and print what was sent. */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {
    @Test
    public void run() throws Exception {
        try (StandInServer server = new StandInServer()) {
            final JSONObject settings = new JSONObject();
            for (tracking.PayloadType type : tracking.PayloadType.values())
                settings.put(type.name(), new JSONObject().put("url", server.url() + "/" + type.name()));
            tracking.PayloadType.applySettings(new json.JsonMap(settings));
            // Registered before the manager exists, since loading sends Init.
            server.reply("/Init", "{'general': {'response_id': 'example'}, 'privacy': {'gdpr': {'applies': true}}}");

            final app.session.TrackerConfig config = new app.session.TrackerConfig(RuntimeEnvironment.getApplication(), "example-app");
            // Started before the manager is built, so a session begins after load.
            config.instanceState.setStarted(true);
            final app.session.SessionManager manager = new app.session.SessionManager(config);
            manager.listenForStateLoad();
            config.instanceState.setConsentStatus(privacy.ConsentStatus.GRANTED);
            config.instanceState.identityLinks().set("email", new json.JsonPrimitive("user@example.com"));
            config.instanceState.customDeviceIds().set("shop_id", new json.JsonPrimitive("s-42"));
            final events.EventData purchase = new events.EventData(new json.JsonMap(new JSONObject().put("price", 9.99)));
            // Both events are posted to the worker, where the manager does its work; the idle
            // below runs them.
            config.dispatcher.post(() -> {
                manager.trackEvent("open", System.currentTimeMillis(), new events.EventData(json.JsonMap.create()));
                manager.trackEvent("purchase", System.currentTimeMillis(), purchase);
            });
            // Runs the tasks queued on the worker, so the tracker's requests are made before the
            // ad part starts.
            shadowOf(config.dispatcher.worker.getLooper()).idle();

            final VastVideoConfig ad = new VastVideoConfig();
            ad.setNetworkMediaFileUrl("http://127.0.0.1/ad.mp4");
            final String vastUrl = server.url() + "/vast/";
            // [ASSETURI] is filled in with the URL-encoded media URL when the request is sent.
            ad.getAbsoluteTrackers().add(new VastAbsoluteProgressTracker(vastUrl + "start?media=[ASSETURI]", 0));
            ad.getFractionalTrackers().add(new VastFractionalProgressTracker(vastUrl + "firstQuartile", 0.25f));
            ad.getFractionalTrackers().add(new VastFractionalProgressTracker(vastUrl + "midpoint", 0.5f));
            ad.getFractionalTrackers().add(new VastFractionalProgressTracker(vastUrl + "thirdQuartile", 0.75f));
            ad.getCompleteTrackers().add(new VastTracker(vastUrl + "complete"));
            ad.getPauseTrackers().add(new VastTracker(vastUrl + "pause"));
            ad.getResumeTrackers().add(new VastTracker(vastUrl + "resume"));
            ad.getSkipTrackers().add(new VastTracker(vastUrl + "skip"));
            ad.getCloseTrackers().add(new VastTracker(vastUrl + "close"));
            final VastCompanionAdConfig companion = new VastCompanionAdConfig();
            companion.getCreativeViewTrackers().add(new VastTracker(vastUrl + "companionView"));
            companion.getClickTrackers().add(new VastTracker(vastUrl + "companionClick"));
            ad.getVastCompanionAdConfigs().add(companion);
            final InnerVastNotificationUtils vast = InnerVastNotificationUtils.getInstance();
            // Walks progress from 0 to 100 so that the start, quartile and complete trackers all
            // fire.
            for (int progress : new int[] {0, 25, 50, 75, 100}) vast.sendProgressNotification(progress, ad);
            vast.sendPauseNotification(ad);
            vast.sendResumeNotification(ad);
            vast.sendSkipNotification(ad);
            vast.sendCloseNotification(ad);
            vast.sendCompanionImpNotification(ad);
            vast.sendCompanionClickNotification(ad);
            // VAST requests go out asynchronously; the pause gives them time to reach the server
            // before printing.
            Thread.sleep(1000);

            for (StandInServer.Request request : server.requests) System.out.println(request);
            // Shows the metadata filled in from the Init reply, such as its response id.
            System.out.println("Event metadata: " + ((eventdata.DefaultEventDataStore) manager.eventDataStore).metadata().toJson());
            // Quits the worker thread; the try block then closes the server.
            config.dispatcher.worker.quit();
        }
    }
}
