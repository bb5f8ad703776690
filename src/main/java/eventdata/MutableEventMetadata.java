/*
 * Event metadata fields that toJson writes, under this object's lock, as one snake_case JSON
 * object with seventeen keys. Some fields have setters that take the lock. appId, appVersion,
 * sdkVersion, protocolVersion, gdpr, installId and deviceId have no setter and are assigned
 * directly as public fields.
 */
package eventdata;

public final class MutableEventMetadata {
    public String appId;
    public String appVersion;
    public String sdkVersion;
    public String protocolVersion;
    public String sdkFlavor;
    public String modules;
    public json.JsonObject deeplinkPrefetch;
    public json.JsonObject gdpr;
    public String installId;
    public String deviceId;
    public String responseId;
    public json.JsonObject identity;
    /**
     * Stays 0 until setInstallTime runs, and toJson then writes 0.
     */
    public long installTime;
    public String profileIdentifier;
    public json.JsonObject identityLinks;
    public json.JsonObject lastClick;
    public json.JsonObject initData;

    public synchronized void setSdkFlavor(String sdkFlavor) {
        this.sdkFlavor = sdkFlavor;
    }

    public synchronized void setModules(String modules) {
        this.modules = modules;
    }

    public synchronized void setDeeplinkPrefetch(json.JsonObject deeplinkPrefetch) {
        this.deeplinkPrefetch = deeplinkPrefetch;
    }

    public synchronized void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public synchronized void setIdentity(json.JsonObject identity) {
        this.identity = identity;
    }

    public synchronized void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public synchronized void setProfileIdentifier(String profileIdentifier) {
        this.profileIdentifier = profileIdentifier;
    }

    public synchronized void setIdentityLinks(json.JsonObject identityLinks) {
        this.identityLinks = identityLinks;
    }

    public synchronized void setLastClick(json.JsonObject lastClick) {
        this.lastClick = lastClick;
    }

    public synchronized void setInitData(json.JsonObject initData) {
        this.initData = initData;
    }

    /**
     * One lock covers every read, so values stored through the setters come out together from a
     * single moment.
     */
    public synchronized json.JsonObject toJson() {
        final json.JsonMap map = (json.JsonMap) json.JsonMap.create();
        map.set("app_id", appId);
        map.set("app_version", appVersion);
        map.set("sdk_version", sdkVersion);
        map.set("protocol_version", protocolVersion);
        map.set("sdk_flavor", sdkFlavor);
        map.set("modules", modules);
        map.set("deeplink_prefetch", deeplinkPrefetch);
        map.set("gdpr", gdpr);
        map.set("install_id", installId);
        map.set("device_id", deviceId);
        map.set("response_id", responseId);
        map.set("identity", identity);
        map.set("install_time", installTime);
        map.set("profile_identifier", profileIdentifier);
        map.set("identity_links", identityLinks);
        map.set("last_click", lastClick);
        map.set("init_data", initData);
        return map.copy();
    }
}
