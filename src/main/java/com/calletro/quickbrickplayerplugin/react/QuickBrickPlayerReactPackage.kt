/*
 * Registers the default QuickBrick player with React Native: one native module for imperative
 * calls and one view manager that creates the player views JS renders, both built from the same
 * application context.
 */
package com.calletro.quickbrickplayerplugin.react

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class QuickBrickPlayerReactPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            QuickBrickDefaultPlayerModule(reactContext),
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<QuickBrickDefaultPlayerManager> {
        return listOf(
            QuickBrickDefaultPlayerManager(reactContext)
        )
    }
}
