/*
 * Sends a named event with a payload from a native view to JavaScript through RCTEventEmitter,
 * keyed by the view's id; the view's context must be a ReactContext, or the cast throws
 * ClassCastException.
 */
package com.calletro.kalturaplugin.helper

import android.view.View
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter

class ReactPropCallback(val name: String) {

    fun call(view: View, map: WritableMap) {
        (view.context as ReactContext)
            .getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(view.id, name, map)
    }
}
