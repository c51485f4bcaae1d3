/*
 * Collects the initiated general-type plugins whose instances implement IUserConsent, rebuilding
 * the list on every read so hasConsentPlugins reflects the plugin manager's current state.
 */
package com.calletro.plugin_manager.cmp

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager

class ConsentManager {
    companion object {
        @JvmStatic
        val consentPlugins: List<IUserConsent>
            get() = PluginManager
                .getInstance()
                .getInitiatedPlugins(Plugin.Type.GENERAL)
            .map { it.instance }
            .filterIsInstance<IUserConsent>()
            .toList()

        @JvmStatic
        fun hasConsentPlugins(): Boolean {
            return consentPlugins.isNotEmpty()
        }
    }
}
