/*
 * The app-facing side of tracker state: three value sources, plus setters for consent, the app
 * ad-tracking limit and the started flag.
 */
package app.session;

public interface InstanceState {
    datapoints.DataPointSource identityLinks();

    datapoints.DataPointSource customDeviceIds();

    datapoints.DataPointSource deeplinkPrefetch();

    void setConsentStatus(privacy.ConsentStatus status);

    void setAppLimitAdTracking(boolean limit);

    void setStarted(boolean started);
}
