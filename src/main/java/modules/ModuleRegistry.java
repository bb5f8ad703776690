/*
 * Builds an ordered list of module names. Callers add the plugin and core directly, and the three
 * load methods append names read from the app's own manifest meta-data. describe() joins the list
 * with commas in insertion order, so the order of calls decides the output. Names are not
 * deduplicated, so loading the same key twice lists its names twice.
 */
package modules;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** The tracker's modules: core, the plugin, and those the app lists in its manifest meta-data. */
public final class ModuleRegistry {
    private final Context context;
    private final List<String> modules = new ArrayList<>();
    private app.session.Controller controller;
    private Object listener;

    public ModuleRegistry(Context context) {
        this.context = context;
    }

    public void addPlugin(String plugin) {
        modules.add(plugin);
    }

    public void loadBuiltInModules() {
        modules.add("core");
    }

    public void loadOptionalModules() {
        loadListed("modules.optional");
    }

    public void loadExternalModules() {
        loadListed("modules.external");
    }

    public void loadDeviceModules() {
        loadListed("modules.device");
    }

    /** Adds the comma-separated names under the app's meta-data key. */
    private void loadListed(String key) {
        Bundle metaData = null;
        try {
            // If this lookup throws NameNotFoundException, metaData stays null and the key adds
            // nothing.
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Bundle.getString returns null for a missing key or a non-string value, so either case
        // adds no modules.
        final String names = metaData == null ? null : metaData.getString(key);
        if (names == null) return;
        // Each name is trimmed and blank names are dropped, so "a, b,,c" adds a, b and c.
        for (String name : names.split(",")) if (!name.trim().isEmpty()) modules.add(name.trim());
    }

    public void bindController(app.session.Controller controller) {
        this.controller = controller;
    }

    public void bindListener(Object listener) {
        this.listener = listener;
    }

    public String describe() {
        return String.join(",", modules);
    }
}
