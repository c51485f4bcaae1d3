/*
 * Answers a style key from the theme plug-in's configuration map.
 */
package appdata;

import android.content.Context;

import com.calletro.plugin_manager.Plugin;
import com.calletro.plugin_manager.PluginManager;

/** The app's styles, which the theme plug-in ("default_theme") configures, for JS. */
public class StylesProvider {
    public static String get(Context context, String key) {
        Plugin theme = PluginManager.getInstance().getPlugin("default_theme");
        // The result is null when the theme plug-in is missing, when it has no configuration, or
        // when the key is absent.
        return theme == null || theme.configuration == null ? null : theme.configuration.get(key);
    }
}
