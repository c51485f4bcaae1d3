/*
 * PluginManager.disablePlugin marks a plug-in as off only when this returns true.
 */
package com.calletro.plugin_manager.delayedplugin

/** A plug-in that can be switched off while the app runs; true when it stopped. */
interface DelayedPlugin {
    fun disable(): Boolean
}
