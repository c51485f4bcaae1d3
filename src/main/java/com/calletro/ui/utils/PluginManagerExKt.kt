/*
 * Selects from the plug-in manager the plug-ins that provide consent notices or start-up hooks,
 * returning them as lists for the start-up hook runners.
 */
package com.calletro.ui.utils

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.util.APLogger

/**
 * Only general plug-ins that are already initiated are considered.
 */
internal fun PluginManager.getConsentPlugins() = getInitiatedPlugins(Plugin.Type.GENERAL)
    .filter { it.instance is IUserConsent }
    .toList()

/**
 * Plug-ins of every type that are flagged for start-up execution are initiated here.
 */
internal fun PluginManager.getStartupHookPlugins() = getPluginsMap().values.asSequence()
    .flatten()
    .filter(Plugin::isRequireStartupExecution)
    .map(::initiatePlugin)
    .filter {
        // A flagged plug-in that does not implement ApplicationLoaderHookUpI is logged and dropped
        // rather than failing the later cast.
        when (it.instance) {
            is ApplicationLoaderHookUpI -> true
            else -> {
                APLogger.error(
                    "PluginManager",
                    "Plugin ${it.plugin.identifier} is declared as a startup hook but does not implement ApplicationLoaderHookUpI"
                )
                false
            }
        }
    }
    .toList()
