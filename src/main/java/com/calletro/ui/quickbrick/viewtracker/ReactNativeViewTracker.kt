/*
 * Exposes a React Native module that lets JavaScript start and stop position tracking of views,
 * looked up by tag, within named groups. Each call resolves the view on the UI thread through a UI
 * block and hands it to a private ViewTracker, which polls positions. Its change reports come back
 * through notify and go out as device events, with each view's rect converted from pixels to dp.
 * The companion holds the conversion helpers that TrackedView also uses.
 */
package com.calletro.ui.quickbrick.viewtracker

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.util.DisplayMetrics
import android.view.View
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.UIManagerModule

class ReactNativeViewTracker(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    /**
     * Anonymous subclass that routes the tracker's abstract change callback to this module's
     * emitter.
     */
    private val tracker = object : ViewTracker() {
        override fun notify(group: String, updatedRects: Map<View, Rect?>) {
            this@ReactNativeViewTracker.notify(group, updatedRects)
        }
    }

    /**
     * Emits one event per group and tick, named viewport:<group>:update and keyed by each view's
     * id as a string; a view whose rect is null, because it left the screen or was detached, is
     * sent as null.
     */
    private fun notify(group: String, updatedRects: Map<View, Rect?>) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(
            "viewport:$group:update",
            WritableNativeMap().apply {
                updatedRects.forEach {
                    putMap(it.key.id.toString(), it.value.pxToDp(it.key.context).toRN())
                }
            }
        )
    }

    /**
     * Runs block later on the UI thread, and only when the tag resolves to a view of type cls;
     * otherwise the call is dropped, as it is when no UIManagerModule is present.
     */
    private fun <T : View> withView(viewId: Int, cls: Class<T>, block: (T) -> Unit) {
        context.getNativeModule(UIManagerModule::class.java)?.addUIBlock { nativeViewHierarchyManager ->
            try {
                nativeViewHierarchyManager.resolveView(viewId)?.let {
                    if (cls.isInstance(it)) {
                        block(cls.cast(it))
                    }
                }
            } catch (error: IllegalViewOperationException) {
                // A view that is gone, as after an unmount, is only logged, so a late call does
                // not fail the UI block.
                APLogger.error(TAG, "Error while trying to resolve view or apply action", error)
            }
        }
    }

    override fun getName() = REACT_CLASS

    @ReactMethod
    fun startViewTracking(viewId: Int, group: String) {
        withView(viewId, View::class.java) { tracker.add(it, group) }
    }

    @ReactMethod
    fun stopViewTracking(viewId: Int, group: String) {
        withView(viewId, View::class.java) { tracker.remove(it, group) }
    }

    companion object {
        const val REACT_CLASS = "ReactNativeViewTracker"
        const val TAG = REACT_CLASS

        /**
         * A null rect gives null, so offscreen views map to null in JS.
         */
        fun Rect?.toRN() = takeIf { it != null }?.run {
            WritableNativeMap().apply {
                putInt("top", top)
                putInt("left", left)
                putInt("right", right)
                putInt("bottom", bottom)
            }
        }

        fun RectF?.toRN() = takeIf { it != null }?.run {
            WritableNativeMap().apply {
                putDouble("top", top.toDouble())
                putDouble("left", left.toDouble())
                putDouble("right", right.toDouble())
                putDouble("bottom", bottom.toDouble())
            }
        }

        fun Rect?.pxToDp(context: Context) = takeIf { it != null }?.run {
            RectF(
                left.pxToDp(context), top.pxToDp(context),
                right.pxToDp(context), bottom.pxToDp(context)
            )
        }

        /**
         * Divides by densityDpi over the baseline 160; at 480 dpi the factor is 3, so 300 px
         * becomes 100.0 dp.
         */
        fun Int.pxToDp(context: Context) = this / (
                (context.resources.displayMetrics.densityDpi.toFloat() /
                        DisplayMetrics.DENSITY_DEFAULT
                        )
                )
    }
}
