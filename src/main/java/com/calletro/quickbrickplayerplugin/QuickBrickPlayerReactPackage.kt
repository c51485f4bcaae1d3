/*
 * Registers no native modules and supplies the view managers produced by a replaceable
 * ViewManagerRepository.
 */
package com.calletro.quickbrickplayerplugin

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class QuickBrickPlayerReactPackage : ReactPackage {

    var repository = ViewManagerRepository()

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return emptyList()
    }

    /**
     * Because of type erasure, the cast is not checked element by element at runtime; a mismatched
     * manager would fail only when used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        return repository.getViewManagers(reactContext) as List<ViewManager<View, ReactShadowNode<*>>>
    }
}
