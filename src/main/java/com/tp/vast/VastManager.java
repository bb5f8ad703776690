/*
 * Reads the network media URL from a video config, giving null for a null config.
 */
package com.tp.vast;

public class VastManager {

    public static String getVastNetworkMediaUrl(VastVideoConfig vastVideoConfig) {
        return vastVideoConfig == null ? null : vastVideoConfig.getNetworkMediaFileUrl();
    }
}
