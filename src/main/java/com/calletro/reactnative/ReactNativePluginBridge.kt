/*
 * Exposes a plugin's stored configuration to JavaScript under the module name ZappPlugin.
 * getConfiguration looks the plugin up among those PluginManager has initiated. It then copies
 * each configuration entry into a React map, passing the string value through
 * StringMapper.getRealTypeFromString before DataUtils pushes it.
 */
package com.calletro.reactnative

import com.calletro.plugin_manager.PluginManager
import com.calletro.reactnative.utils.DataUtils
import com.calletro.reactnative.utils.StringMapper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap

class ReactNativePluginBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    companion object {
        const val TAG = "ReactNativePluginBridge"
        const val ERROR_CODE = "404"
        const val ERROR_MESSAGE = "Plugin doesn't exist or configuration is empty"
    }

    @ReactMethod
    fun getConfiguration(pluginID: String, resultPromise: Promise) {
        // The safe calls turn an unknown plugin, a missing plugin object or a null configuration
        // into null. The check below then rejects all of these, as well as an empty map, with the
        // same code.
        val configuration = PluginManager.getInstance().getInitiatedPlugin(pluginID)?.plugin?.configuration
        if (configuration.isNullOrEmpty()) {
            resultPromise.reject(ERROR_CODE, ERROR_MESSAGE)
        } else {
            val configMap = WritableNativeMap()

            for ((key, value) in configuration) {
                DataUtils.pushToReactMap(configMap, key, StringMapper.getRealTypeFromString(value))
            }

            resultPromise.resolve(configMap)
        }
    }

    override fun getName() = "ZappPlugin"
}
