/*
 * Lets JavaScript switch plugins on and off through the PluginsManagerBridge module. Each method
 * makes one call on the PluginManager singleton and turns the boolean result into a promise. True
 * resolves with true, and false rejects with a method-specific error code and a message naming the
 * id or type. isPluginEnabled differs: it resolves with the status either way and never rejects.
 */
package com.calletro.reactnative

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ReactNativePluginManagerBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext)  {
    override fun getName(): String {
        return "PluginsManagerBridge"
    }

    @ReactMethod
    fun enablePlugin(pluginId: String, promise: Promise) {
        val isEnabled = PluginManager.getInstance().enablePlugin(pluginId)
    
        if (isEnabled) {
            promise.resolve(true);
        } else {
            // Casting null to Throwable? selects the reject overload that takes a throwable, so
            // the call is not ambiguous between overloads.
            promise.reject("enable_plugins", "Failed to enable plugin with id: $pluginId", null as Throwable?);
        }
    }
    
    @ReactMethod
    fun disablePlugin(pluginId: String, promise: Promise) {
        val isDisabled = PluginManager.getInstance().disablePlugin(pluginId)
    
        if (isDisabled) {
            promise.resolve(true);
        } else {
            promise.reject("disable_plugin", "Failed to disable plugin with id: $pluginId", null as Throwable?)
        }
    }
    
    @ReactMethod
    fun enableAllPlugins(type: String, promise: Promise) {
        // Plugin.Type.fromStr converts the JavaScript string before PluginManager sees it. The
        // rejection message still reports the original string.
        val pluginType = Plugin.Type.fromStr(type)
        val isEnabled = PluginManager.getInstance().enableAllPlugins(pluginType)
    
        if (isEnabled) {
            promise.resolve(true)
        } else {
            promise.reject("enable_all_plugins", "Failed to enable all plugins with type: $type", null as Throwable?)
        }
    }
    
    @ReactMethod
    fun disableAllPlugins(type: String, promise: Promise) {
        val pluginType = Plugin.Type.fromStr(type)
        val isDisabled = PluginManager.getInstance().disableAllPlugins(pluginType)
    
        if (isDisabled) {
            promise.resolve(true)
        } else {
            promise.reject("disable_all_plugins", "Failed to disable all plugins with type: $type", null as Throwable?)
        }
    }
    
    @ReactMethod
    fun isPluginEnabled(pluginId: String, promise: Promise) {
        // Resolves with whatever the manager returns, so a false status still fulfils the promise
        // rather than rejecting it.
        val status = PluginManager.getInstance().isPluginEnabled(pluginId)
        promise.resolve(status)
    }
}
