/*
 * Ties a Youbora Plugin to the analytics player adapter: close removes the plugin's adapter, while
 * disable and enable switch the plugin itself.
 */
package com.calletro.analytics.youbora.routers

import com.calletro.analytics.adapters.AnalyticsPlayerAdapter
import com.npaw.youbora.lib6.plugin.Plugin

import java.io.Closeable

open class BaseYouboraPlayerRouter(
        private val youboraPlugin: Plugin) : AnalyticsPlayerAdapter(), Closeable {
    override fun close() {
        youboraPlugin.removeAdapter()
    }

    fun disable() {
        youboraPlugin.disable()
    }

    fun enable() {
        youboraPlugin.enable()
    }
}
