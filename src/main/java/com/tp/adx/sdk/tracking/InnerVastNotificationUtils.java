/*
 * Sends VAST tracking notifications for video ad events: quartile progress, completion,
 * untriggered trackers, companion views and clicks, skip, pause, resume and close. Each public
 * method takes a VastVideoConfig and returns silently when it is null. Otherwise it pulls the
 * matching tracker list from the config and hands each tracker's content to
 * InnerTrackNotification.sendVideoProgressNotification, along with the media URL from
 * VastManager.getVastNetworkMediaUrl. The class keeps no record of what was sent, so the methods
 * can be called in any order and each call sends again.
 */
package com.tp.adx.sdk.tracking;

import com.tp.vast.VastAbsoluteProgressTracker;
import com.tp.vast.VastCompanionAdConfig;
import com.tp.vast.VastFractionalProgressTracker;
import com.tp.vast.VastManager;
import com.tp.vast.VastTracker;
import com.tp.vast.VastVideoConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class InnerVastNotificationUtils {

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static InnerVastNotificationUtils getInstance() {
        if (instance == null) {
            instance = new InnerVastNotificationUtils();
        }
        return instance;
    }

    public static InnerVastNotificationUtils instance;

    /**
     * Asks the config for the trackers it reports as not yet fired before playTime out of
     * totalTime, then sends each one in list order. A null list sends nothing.
     */
    public void sendUntriggerNotification(VastVideoConfig vastVideoConfig, int playTime, int totalTime) {
        if (vastVideoConfig == null) {
            return;
        }
        List<VastTracker> trackerList = vastVideoConfig.getUntriggeredTrackersBefore(playTime, totalTime);
        if (trackerList != null) {
            for (int i = 0; i < trackerList.size(); i++) {
                InnerTrackNotification.sendVideoProgressNotification(trackerList.get(i).getContent(), VastManager.getVastNetworkMediaUrl(vastVideoConfig));
            }
        }
    }

    public void sendProgressNotification(int progress, VastVideoConfig vastVideoConfig) {
        if (vastVideoConfig == null) {
            return;
        }
        // At progress 0 only the first absolute tracker is sent, and any later entries in that
        // list are ignored.
        if (progress == 0) {
            ArrayList<VastAbsoluteProgressTracker> absoluteProgressTrackerList = vastVideoConfig.getAbsoluteTrackers();
            if (absoluteProgressTrackerList == null || absoluteProgressTrackerList.size() <= 0) {
                return;
            }
            InnerTrackNotification.sendVideoProgressNotification(absoluteProgressTrackerList.get(0).getContent(), VastManager.getVastNetworkMediaUrl(vastVideoConfig));
        } else {
            ArrayList<VastFractionalProgressTracker> fractionalProgressTrackers = vastVideoConfig.getFractionalTrackers();
            // Returns early when there are no fractional trackers, unless progress is 100. This
            // lets completion trackers still fire with an empty list, and it also keeps the size
            // checks below from running on a null list.
            if ((fractionalProgressTrackers == null || fractionalProgressTrackers.size() <= 0) && progress != 100) {
                return;
            }
            // List position stands for the quartile: 25 uses index 0, 50 uses index 1 and 75 uses
            // index 2. Each size check skips a quartile the list is too short for; with two
            // trackers, progress 75 sends nothing. Any other value, such as 10, matches no branch
            // and sends nothing here.
            if (progress == 75) {
                if (fractionalProgressTrackers.size() > 2) {
                    InnerTrackNotification.sendVideoProgressNotification(fractionalProgressTrackers.get(2).getContent(), VastManager.getVastNetworkMediaUrl(vastVideoConfig));
                }
            } else if (progress == 50) {
                if (fractionalProgressTrackers.size() > 1) {
                    InnerTrackNotification.sendVideoProgressNotification(fractionalProgressTrackers.get(1).getContent(), VastManager.getVastNetworkMediaUrl(vastVideoConfig));
                }
            } else if (progress == 25) {
                if (fractionalProgressTrackers.size() > 0) {
                    InnerTrackNotification.sendVideoProgressNotification(fractionalProgressTrackers.get(0).getContent(), VastManager.getVastNetworkMediaUrl(vastVideoConfig));
                }
            }
        }
        // Runs after the branch above. Progress 100 passes through the else branch without sending
        // a fractional tracker, so only the complete trackers go out.
        if (progress == 100) {
            ArrayList<VastTracker> completeTrackers = vastVideoConfig.getCompleteTrackers();
            if (completeTrackers != null) {
                for (int i = 0; i < completeTrackers.size(); i++) {
                    InnerTrackNotification.sendVideoProgressNotification(completeTrackers.get(i).getContent(), VastManager.getVastNetworkMediaUrl(vastVideoConfig));
                }
            }
        }
    }

    /**
     * Walks every companion config in the set, skipping null entries, and sends its creative-view
     * trackers. The media URL still comes from the video config, not from the companion.
     */
    public void sendCompanionImpNotification(VastVideoConfig vastVideoConfig) {
        if (vastVideoConfig == null) {
            return;
        }
        Set<VastCompanionAdConfig> vastCompanionAdConfigSet = vastVideoConfig.getVastCompanionAdConfigs();
        if (vastCompanionAdConfigSet == null) {
            return;
        }
        for (VastCompanionAdConfig vastCompanionAdConfig : vastCompanionAdConfigSet) {
            if (vastCompanionAdConfig != null) {
                List<VastTracker> vastTrackers = vastCompanionAdConfig.getCreativeViewTrackers();
                if (vastTrackers != null) {
                    for (int i = 0; i < vastTrackers.size(); i++) {
                        InnerTrackNotification.sendVideoProgressNotification(vastTrackers.get(i).getContent(), VastManager.getVastNetworkMediaUrl(vastVideoConfig));
                    }
                }
            }
        }
    }

    /**
     * Same walk as the companion impression method, but it sends each companion's click trackers
     * instead.
     */
    public void sendCompanionClickNotification(VastVideoConfig vastVideoConfig) {
        if (vastVideoConfig == null) {
            return;
        }
        Set<VastCompanionAdConfig> vastCompanionAdConfigSet = vastVideoConfig.getVastCompanionAdConfigs();
        if (vastCompanionAdConfigSet == null) {
            return;
        }
        for (VastCompanionAdConfig vastCompanionAdConfig : vastCompanionAdConfigSet) {
            if (vastCompanionAdConfig != null) {
                List<VastTracker> vastTrackers = vastCompanionAdConfig.getClickTrackers();
                if (vastTrackers != null) {
                    for (int i = 0; i < vastTrackers.size(); i++) {
                        InnerTrackNotification.sendVideoProgressNotification(vastTrackers.get(i).getContent(), VastManager.getVastNetworkMediaUrl(vastVideoConfig));
                    }
                }
            }
        }
    }

    /**
     * Sends every skip tracker in list order; a null list sends nothing.
     */
    public void sendSkipNotification(VastVideoConfig vastVideoConfig) {
        if (vastVideoConfig == null) {
            return;
        }
        ArrayList<VastTracker> trackerArrayList = vastVideoConfig.getSkipTrackers();
        if (trackerArrayList != null) {
            for (int i = 0; i < trackerArrayList.size(); i++) {
                InnerTrackNotification.sendVideoProgressNotification(trackerArrayList.get(i).getContent(), VastManager.getVastNetworkMediaUrl(vastVideoConfig));
            }
        }
    }

    /**
     * Sends every pause tracker; a repeated pause sends them again.
     */
    public void sendPauseNotification(VastVideoConfig vastVideoConfig) {
        if (vastVideoConfig == null) {
            return;
        }
        ArrayList<VastTracker> trackerArrayList = vastVideoConfig.getPauseTrackers();
        if (trackerArrayList != null) {
            for (int i = 0; i < trackerArrayList.size(); i++) {
                InnerTrackNotification.sendVideoProgressNotification(trackerArrayList.get(i).getContent(), VastManager.getVastNetworkMediaUrl(vastVideoConfig));
            }
        }
    }

    /**
     * Sends every resume tracker in the same way as pause.
     */
    public void sendResumeNotification(VastVideoConfig vastVideoConfig) {
        if (vastVideoConfig == null) {
            return;
        }
        ArrayList<VastTracker> trackerArrayList = vastVideoConfig.getResumeTrackers();
        if (trackerArrayList != null) {
            for (int i = 0; i < trackerArrayList.size(); i++) {
                InnerTrackNotification.sendVideoProgressNotification(trackerArrayList.get(i).getContent(), VastManager.getVastNetworkMediaUrl(vastVideoConfig));
            }
        }
    }


    /**
     * Sends every close tracker; a null list is skipped without error.
     */
    public void sendCloseNotification(VastVideoConfig vastVideoConfig) {
        if (vastVideoConfig == null) {
            return;
        }
        ArrayList<VastTracker> trackerArrayList = vastVideoConfig.getCloseTrackers();
        if (trackerArrayList != null) {
            for (int i = 0; i < trackerArrayList.size(); i++) {
                InnerTrackNotification.sendVideoProgressNotification(trackerArrayList.get(i).getContent(), VastManager.getVastNetworkMediaUrl(vastVideoConfig));
            }
        }
    }
}
