package com.calletro.kalturaplugin

import com.calletro.kalturaplugin.react.QBKalturaPlayerModule
import com.calletro.kalturaplugin.react.QBKalturaPlayerViewManager
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Registers the player module and view manager with React Native on every createNativeModules and
 * createViewManagers call.
 */
class KalturaPlayerReactPackage : ReactPackage {

    /**
     * A new module instance is created for each React context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<QBKalturaPlayerModule> {
        return listOf(QBKalturaPlayerModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<QBKalturaPlayerViewManager> {
        return listOf(
            QBKalturaPlayerViewManager(reactContext)
        )

    }
}
