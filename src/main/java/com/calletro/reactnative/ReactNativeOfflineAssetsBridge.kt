/*
 * Only the module's name is set, so JS can find it as OfflineAssetsBridge.
 */
package com.calletro.reactnative

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** The offline assets module that the bridge package registers; it offers JS no methods. */
class ReactNativeOfflineAssetsBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName() = "OfflineAssetsBridge"
}
