/*
 * The plug-in manager hands its model to setPluginModel, which keeps the configured
 * receiver_app_id. getReceiverAppId returns that id, or null before that call or when the key is
 * absent.
 */
package com.calletro.chromecastaction

import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager

/**
 * The Chromecast plug-in that the plug-in manifest names: its configuration's "receiver_app_id"
 * is the Cast receiver application that the options provider hands to the Cast framework.
 */
class ChromecastActionPlugin : GenericPluginI {
    private var receiverAppId: String? = null

    override fun setPluginModel(plugin: Plugin) {
        // Each new model replaces the id, so the latest configuration is the one used.
        receiverAppId = plugin.configuration["receiver_app_id"]
    }

    fun getReceiverAppId(): String? = receiverAppId

    companion object {
        /** The manifest's Chromecast plug-in, made by the plug-in manager; null when it names none. */
        @JvmStatic
        fun getInstance(): ChromecastActionPlugin? = PluginManager.getInstance().getPluginInstance(ChromecastActionPlugin::class.java)
    }
}
