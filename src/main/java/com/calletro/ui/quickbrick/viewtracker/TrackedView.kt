/*
 * A React view group that watches its own window position while attached, polling once per
 * UPDATE_PERIOD on the main looper. Each poll compares the fully visible bounds with the last
 * reported ones. When the view moves, appears or disappears, the poll sends an onPositionUpdated
 * event to JS carrying the rect in dp and the current group.
 */
package com.calletro.ui.quickbrick.viewtracker

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import com.calletro.ui.quickbrick.viewtracker.ReactNativeViewTracker.Companion.TAG
import com.calletro.ui.quickbrick.viewtracker.ViewTracker.Companion.getTrackedRect
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.facebook.react.views.view.ReactViewGroup

class TrackedView(private val reactContext: ReactContext) : ReactViewGroup(reactContext) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Last reported window rect; null means offscreen or not yet reported, so the first visible
     * poll logs and emits.
     */
    private var prevState: Rect? = null
    private var group: String? = null

    /**
     * Builds the payload, with a null rect when offscreen, and dispatches it to this view's id.
     */
    private fun notifyUpdated() = WritableNativeMap().apply {
        putMap(KEY_RECT, with(ReactNativeViewTracker) { prevState.pxToDp(reactContext).toRN() })
        putString(KEY_GROUP, group)
    }.also {
        reactContext.getJSModule(RCTEventEmitter::class.java)
            .receiveEvent(id, EVENT_POSITION_UPDATED, it)
    }

    /**
     * Checks now and then reposts itself, forming a loop that runs until onDetachedFromWindow
     * clears the handler.
     */
    private fun scheduledUpdate() {
        updateView()
        handler.postDelayed(::scheduledUpdate, UPDATE_PERIOD)
    }

    private fun updateView() {
        val currentState = Rect()

        if (getTrackedRect(this, currentState)) {
            // Rect equality compares the four edges, so an unmoved view emits nothing.
            if (prevState == currentState) return

            if (prevState == null) {
                APLogger.debug(TAG, "View $id is now onscreen")
            } else {
                APLogger.verbose(TAG, "View $id has changed position from $prevState to $currentState")
            }

            // currentState is allocated on each call, so storing it needs no copy.
            prevState = currentState
            notifyUpdated()
        } else {
            if (prevState == null) return

            APLogger.debug(TAG, "View $id is now offscreen")

            prevState = null
            notifyUpdated()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        scheduledUpdate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Polling stops before the final update; that update treats the view as detached and, if
        // it was onscreen, emits a single null rect.
        handler.removeCallbacksAndMessages(null)

        if (prevState != null) {
            APLogger.debug(TAG, "View $id is now offscreen")

            prevState = null
            notifyUpdated()
        }
    }

    /** The tracking group, which each position event names. */
    fun setGroup(group: String?) {
        this.group = group
    }

    companion object {
        /**
         * Poll interval in milliseconds.
         */
        const val UPDATE_PERIOD = 1000L

        const val EVENT_POSITION_UPDATED = "onPositionUpdated"
        const val KEY_RECT = "rect"
        const val KEY_GROUP = "group"
    }
}
