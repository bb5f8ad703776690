/*
 * A tracker due at a fraction of total duration, which VastVideoConfig scales by the total time.
 */
package com.tp.vast;

public class VastFractionalProgressTracker extends VastTracker {

    private final float fraction;

    public VastFractionalProgressTracker(String content, float fraction) {
        super(content);
        this.fraction = fraction;
    }

    public float getFraction() {
        return fraction;
    }
}
