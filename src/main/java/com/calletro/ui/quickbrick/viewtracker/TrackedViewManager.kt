/*
 * Registers TrackedView with React Native under the name TrackedView, passes the group prop
 * through to each instance and declares onPositionUpdated as a bubbling event.
 */
package com.calletro.ui.quickbrick.viewtracker

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

@Suppress("unused")
class TrackedViewManager(val context: ReactApplicationContext) :
    ViewGroupManager<TrackedView>() {

    override fun createViewInstance(reactContext: ThemedReactContext) =
        TrackedView(reactContext)

    override fun getName() = "TrackedView"

    @ReactProp(name = "group")
    fun setGroup(view: TrackedView, group: String?) {
        view.setGroup(group)
    }

    /**
     * The name must equal TrackedView.EVENT_POSITION_UPDATED, because JS receives the event
     * through the bubbled handler of the same name.
     */
    override fun getExportedCustomBubblingEventTypeConstants() = listOf("onPositionUpdated")
        .associateWith {
            mapOf("phasedRegistrationNames" to mapOf("bubbled" to it))
        }
}
