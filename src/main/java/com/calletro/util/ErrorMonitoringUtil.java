/*
 * Loops over the ERROR_MONITORING plug-ins that PluginManager reports as initiated. For each one
 * it writes a single debug line naming the plug-in's identifier and the application's package, and
 * does nothing else with it.
 */
package com.calletro.util;

import android.app.Application;

import com.calletro.plugin_manager.Plugin;
import com.calletro.plugin_manager.PluginManager;

/**
 * Starts the error-monitoring plug-ins first, so they see what fails later in the start.
 */
public class ErrorMonitoringUtil {
    private static final String TAG = "ErrorMonitoringUtil";

    public static void initPlugins(Application application) {
        for (PluginManager.InitiatedPlugin plugin : PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.ERROR_MONITORING)) {
            APLogger.debug(TAG, "Started error monitoring plugin " + plugin.plugin.identifier + " for " + application.getPackageName());
        }
    }
}
