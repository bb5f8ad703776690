/*
 * Collects a VAST video's trackers by event, plus companion configs and the network media URL. The
 * getters return the live lists for parsers to fill. getUntriggeredTrackersBefore picks the
 * progress trackers that are due at a play position. It leaves their tracked flag alone, so the
 * caller must call setTracked on each one it fires, or that tracker is returned again.
 */
package com.tp.vast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class VastVideoConfig {

    private final ArrayList<VastAbsoluteProgressTracker> absoluteTrackers = new ArrayList<>();
    private final ArrayList<VastFractionalProgressTracker> fractionalTrackers = new ArrayList<>();
    private final ArrayList<VastTracker> completeTrackers = new ArrayList<>();
    private final ArrayList<VastTracker> skipTrackers = new ArrayList<>();
    private final ArrayList<VastTracker> pauseTrackers = new ArrayList<>();
    private final ArrayList<VastTracker> resumeTrackers = new ArrayList<>();
    private final ArrayList<VastTracker> closeTrackers = new ArrayList<>();
    /**
     * LinkedHashSet keeps insertion order and drops a companion config added twice; with no equals
     * override, that means the same object.
     */
    private final Set<VastCompanionAdConfig> vastCompanionAdConfigs = new LinkedHashSet<>();
    private String networkMediaFileUrl;

    public ArrayList<VastAbsoluteProgressTracker> getAbsoluteTrackers() {
        return absoluteTrackers;
    }

    public ArrayList<VastFractionalProgressTracker> getFractionalTrackers() {
        return fractionalTrackers;
    }

    public ArrayList<VastTracker> getCompleteTrackers() {
        return completeTrackers;
    }

    public ArrayList<VastTracker> getSkipTrackers() {
        return skipTrackers;
    }

    public ArrayList<VastTracker> getPauseTrackers() {
        return pauseTrackers;
    }

    public ArrayList<VastTracker> getResumeTrackers() {
        return resumeTrackers;
    }

    public ArrayList<VastTracker> getCloseTrackers() {
        return closeTrackers;
    }

    public Set<VastCompanionAdConfig> getVastCompanionAdConfigs() {
        return vastCompanionAdConfigs;
    }

    public String getNetworkMediaFileUrl() {
        return networkMediaFileUrl;
    }

    public void setNetworkMediaFileUrl(String networkMediaFileUrl) {
        this.networkMediaFileUrl = networkMediaFileUrl;
    }

    /**
     * Times are in milliseconds; absolute trackers come first, then fractional ones, each in list
     * order. Example: with totalTime 20000 and playTime 5000, a 3000 ms tracker and a 0.25 tracker
     * (0.25 × 20000 = 5000) both qualify, while a 0.5 tracker does not.
     */
    public List<VastTracker> getUntriggeredTrackersBefore(int playTime, int totalTime) {
        List<VastTracker> trackers = new ArrayList<>();
        for (VastAbsoluteProgressTracker tracker : absoluteTrackers) {
            if (!tracker.isTracked() && tracker.getTrackingMilliseconds() <= playTime) {
                trackers.add(tracker);
            }
        }
        for (VastFractionalProgressTracker tracker : fractionalTrackers) {
            if (!tracker.isTracked() && tracker.getFraction() * totalTime <= playTime) {
                trackers.add(tracker);
            }
        }
        return trackers;
    }
}
