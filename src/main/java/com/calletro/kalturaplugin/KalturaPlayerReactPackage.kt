/*
 * Hands React Native one native module and one view manager, with the view manager chosen by
 * device type each time managers are created.
 */
package com.calletro.kalturaplugin

import com.calletro.kalturaplugin.react.QBKalturaPlayerModule
import com.calletro.kalturaplugin.react.QBKalturaPlayerViewManager
import com.calletro.kalturaplugin.react.tv.QBKalturaTvPlayerManager
import com.calletro.util.OSUtil
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class KalturaPlayerReactPackage : ReactPackage {

    /**
     * Each call builds a new QBKalturaPlayerModule bound to the given context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<QBKalturaPlayerModule> {
        return listOf(QBKalturaPlayerModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        // Both managers are React's "KalturaPlayerView": on TV it is the view with D-pad controls.
        return listOf(
            if (OSUtil.isTv()) QBKalturaTvPlayerManager(reactContext) else QBKalturaPlayerViewManager(reactContext)
        )

    }
}
