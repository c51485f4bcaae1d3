package com.calletro.analytics.react

import com.calletro.analytics.BaseAnalyticsAgent
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.delayedplugin.DelayedPlugin
import com.calletro.reactnative.utils.ContainersUtil
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.TreeMap

/**
 * Native proxy for a React Native analytics plugin.
 *
 * Every logged event is forwarded to the JS layer as an "analytics:<pluginId>:logEvent"
 * device event, carrying the event name and its parameters.
 */
class ReactAnalyticsAgent: BaseAnalyticsAgent(), GenericPluginI, DelayedPlugin {

    private var pluginId: String? = null
    private var enabled = true

    private fun sendEventToRN(eventName: String, data: TreeMap<String, String>?) {

        // No event is emitted until the static reactContext has been assigned; events logged
        // before that are dropped, not queued.
        val context = reactContext ?: return

        // A null data entry is sent for the parameterless logEvent overload.
        val eventData: Map<String, Any?> = mapOf("event" to eventName, "data" to data)
        val receiver = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        // The event name embeds pluginId, so before setPluginModel runs it reads
        // "analytics:null:logEvent".
        receiver.emit("analytics:$pluginId:logEvent", ContainersUtil.toRN(eventData))
    }

    /**
     * Enables the proxy and binds it to the identifier of the given plugin.
     */
    override fun setPluginModel(plugin: Plugin) {
        // Re-enables a proxy that disable() switched off earlier.
        enabled = true
        pluginId = plugin.identifier

        APLogger.debug(TAG, "Initialized native proxy for plugin $pluginId")
    }

    override fun disable(): Boolean {
        enabled = false
        APLogger.debug(TAG, "Native proxy for plugin $pluginId was disabled")
        return true
    }

    override fun logEvent(eventName: String) {
        // While disabled, the event reaches neither the base agent nor JS.
        if (!enabled) {
            return
        }
        super.logEvent(eventName)
        sendEventToRN(eventName, null)
    }

    override fun logEvent(eventName: String, params: TreeMap<String, String>?) {
        if (!enabled) {
            return
        }
        super.logEvent(eventName, params)
        sendEventToRN(eventName, params)
    }

    companion object {
        private const val TAG = "ReactAnalyticsAgent"

        /**
         * Shared by every instance through the companion object, so all proxies emit through
         * whichever context was assigned last.
         */
        @JvmStatic
        var reactContext: ReactApplicationContext? = null
    }
}
