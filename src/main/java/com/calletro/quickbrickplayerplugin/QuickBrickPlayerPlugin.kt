/*
 * Stores the entry that PluginManager hands over, and getPluginParams reads its configuration back
 * from the single cached instance.
 */
package com.calletro.quickbrickplayerplugin

import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager

/**
 * The player plug-in that the manifest names; it holds its manifest entry so the player can read
 * the plug-in's configuration.
 */
class QuickBrickPlayerPlugin : GenericPluginI {
    private var plugin: Plugin? = null

    override fun setPluginModel(plugin: Plugin) {
        this.plugin = plugin
    }

    /**
     * getPluginParams creates the instance on its first call through getPluginInstance, and gives
     * null when no manifest entry names this class.
     */
    companion object {
        /**
         * The configuration of the manifest's player plug-in; null when the manifest has none.
         */
        @JvmStatic
        fun getPluginParams(): Map<String, String>? =
            PluginManager.getInstance().getPluginInstance(QuickBrickPlayerPlugin::class.java)?.plugin?.configuration
    }
}
