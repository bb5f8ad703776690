/*
 * Holds a companion ad's view and click trackers in mutable lists that callers fill and read
 * directly.
 */
package com.tp.vast;

import java.util.ArrayList;
import java.util.List;

public class VastCompanionAdConfig {

    private final List<VastTracker> creativeViewTrackers = new ArrayList<>();
    private final List<VastTracker> clickTrackers = new ArrayList<>();

    public List<VastTracker> getCreativeViewTrackers() {
        return creativeViewTrackers;
    }

    public List<VastTracker> getClickTrackers() {
        return clickTrackers;
    }
}
