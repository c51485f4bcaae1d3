package com.calletro.reactnative

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes the plugin, push, storage, plugin manager, offline asset and event bus bridges to JS; it
 * contributes no views.
 */
class APReactNativeBridgePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(ReactNativePluginBridge(reactContext),
            ReactNativePushBridge(reactContext),
            ReactNativeSessionStorageBridge(reactContext),
            ReactNativeLocalStorageBridge(reactContext),
            ReactNativePluginManagerBridge(reactContext),
            ReactNativeOfflineAssetsBridge(reactContext),
            ReactNativeEventBusBridge(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
