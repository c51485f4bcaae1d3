/*
 * Groups the app's native bridge modules and the tracked-view manager into one package, so React
 * Native can register them all together from a single entry in the host's package list. Each
 * module receives the same application context.
 */
package com.calletro.reactnative

import com.calletro.ui.quickbrick.modules.ReactNativeAppLoaderBridge
import com.calletro.ui.quickbrick.modules.ReactNativeProfilerBridge
import com.calletro.ui.quickbrick.viewtracker.ReactNativeViewTracker
import com.calletro.ui.quickbrick.viewtracker.TrackedViewManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Exposes the plugin, push, storage, plugin manager, offline asset, event bus, analytics, app data,
 * app loader, profiler and view tracking bridges to JS, and the tracked view.
 */
class APReactNativeBridgePackage : ReactPackage {
    /**
     * Each call builds fresh module instances. React Native registers each module under the name
     * its getName returns, so every entry in this list needs a distinct name.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(ReactNativePluginBridge(reactContext),
            ReactNativePushBridge(reactContext),
            ReactNativeSessionStorageBridge(reactContext),
            ReactNativeLocalStorageBridge(reactContext),
            ReactNativePluginManagerBridge(reactContext),
            ReactNativeOfflineAssetsBridge(reactContext),
            ReactNativeEventBusBridge(reactContext),
            AnalyticsBridge(reactContext),
            AppDataProvider(reactContext),
            ReactNativeAppLoaderBridge(reactContext),
            ReactNativeProfilerBridge(reactContext),
            ReactNativeViewTracker(reactContext))
    }

    /**
     * TrackedViewManager is the only native view type this package adds.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return listOf(TrackedViewManager(reactContext))
    }
}
