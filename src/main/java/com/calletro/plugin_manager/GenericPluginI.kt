/*
 * Receives the manifest entry again each time PluginManager reloads the manifest.
 */
package com.calletro.plugin_manager

/** A plug-in that is handed its manifest entry when PluginManager initiates it. */
interface GenericPluginI {
    fun setPluginModel(plugin: Plugin)
}
