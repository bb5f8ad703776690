/*
 * Per-tracker configuration gathered once at construction: the context and app id, a freshly
 * started dispatcher with the MutableInstanceState that uses it, and the app version and
 * instant-app facts read from the PackageManager.
 */
package app.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class TrackerConfig {
    public final Context context;
    public final String appId;
    /**
     * Building a config starts the dispatcher's worker thread.
     */
    public final dispatch.DefaultDispatcher dispatcher = new dispatch.DefaultDispatcher();
    public final InstanceState instanceState = new MutableInstanceState(dispatcher);
    public final long timestamp = System.currentTimeMillis();
    public final String appVersion;
    public String sdkVersion = "1.0";
    public String sdkFlavor = "android";
    public String plugin;
    public boolean instantApp;
    /**
     * Generated when the config is built, so two config objects carry different ids.
     */
    private final String fallbackInstallId = UUID.randomUUID().toString();

    public TrackerConfig(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        String version = null;
        try {
            // A missing package leaves appVersion null instead of failing construction.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        appVersion = version;
        // PackageManager.isInstantApp exists only from API 26, so older devices report false
        // without calling it.
        instantApp = isInstantAppSupported() && context.getPackageManager().isInstantApp();
    }

    public boolean isInstantAppSupported() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /** An install id made once for this config, used while none is stored. */
    public String fallbackInstallId() {
        return fallbackInstallId;
    }
}
