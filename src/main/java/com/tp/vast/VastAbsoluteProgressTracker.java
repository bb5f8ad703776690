/*
 * A VAST tracker due once playback reaches a fixed position in milliseconds, which VastVideoConfig
 * compares to play time.
 */
package com.tp.vast;

public class VastAbsoluteProgressTracker extends VastTracker {

    private final int trackingMilliseconds;

    public VastAbsoluteProgressTracker(String content, int trackingMilliseconds) {
        super(content);
        this.trackingMilliseconds = trackingMilliseconds;
    }

    public int getTrackingMilliseconds() {
        return trackingMilliseconds;
    }
}
