/*
 * Device-level values, each set under this object's lock and exported together by toJson under the
 * keys deeplink, install_referrer, custom_device_ids and app_limit_ad_tracking.
 */
package eventdata;

public final class MutableDeviceData {
    public json.JsonObject deeplink;
    public json.JsonObject installReferrer;
    public json.JsonObject customDeviceIds;
    public boolean appLimitAdTracking;

    public synchronized void setDeeplink(json.JsonObject deeplink) {
        this.deeplink = deeplink;
    }

    public synchronized void setInstallReferrer(json.JsonObject installReferrer) {
        this.installReferrer = installReferrer;
    }

    public synchronized void setCustomDeviceIds(json.JsonObject customDeviceIds) {
        this.customDeviceIds = customDeviceIds;
    }

    public synchronized void setAppLimitAdTracking(boolean appLimitAdTracking) {
        this.appLimitAdTracking = appLimitAdTracking;
    }

    /** Always false: nothing here reads the device's own setting. */
    public boolean isDeviceLimitAdTracking() {
        return false;
    }

    /**
     * Holding the lock while reading all four fields gives one consistent snapshot; null fields
     * are passed to the map as they are.
     */
    public synchronized json.JsonObject toJson() {
        final json.JsonMap map = (json.JsonMap) json.JsonMap.create();
        map.set("deeplink", deeplink);
        map.set("install_referrer", installReferrer);
        map.set("custom_device_ids", customDeviceIds);
        map.set("app_limit_ad_tracking", appLimitAdTracking);
        return map.copy();
    }
}
