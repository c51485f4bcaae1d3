/*
 * Exposes player commands to React Native JavaScript. Each @ReactMethod takes a view tag, and
 * withView queues a UI block that resolves the tag on the UI thread. The action runs only if the
 * resolved view exists and is a QBKalturaPlayerView. Commands therefore run after the JS call
 * returns, and a missing or mismatched view is skipped without notice.
 */
package com.calletro.kalturaplugin.react

import android.os.Build
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.UIManagerModule

open class QBKalturaPlayerModule(private val context: ReactApplicationContext)
    : ReactContextBaseJavaModule(context) {

    override fun getName(): String {
        // JavaScript looks the module up by this name.
        return TAG
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> withView(viewTag: Int, cls: Class<T>, block: (T) -> Unit) {
        // If UIManagerModule is unavailable, the ?. drops the command entirely.
        context.getNativeModule(UIManagerModule::class.java)?.addUIBlock { nativeViewHierarchyManager ->
            try {
                val view = nativeViewHierarchyManager.resolveView(viewTag)
                // The isInstance check is what lets the unchecked cast on the next line hold at
                // runtime.
                if (view != null && cls.isInstance(view)) {
                    block.invoke(view as T)
                }
            } catch (e: IllegalViewOperationException) {
                APLogger.error(TAG, "Error while trying to resolve view or apply action", e)
            }
        }
    }

    @ReactMethod
    fun pause(viewTag: Int) {
        withView(viewTag, QBKalturaPlayerView::class.java) {
            it.player?.pause()
        }
    }

    @ReactMethod
    fun play(viewTag: Int) {
        // The permission is checked at call time, not when the queued block later runs.
        if (QBKalturaPlayerViewManager.resumeAllowed(context)) {
            withView(viewTag, QBKalturaPlayerView::class.java) {
                it.player?.play()
            }
        } else {
            APLogger.info(TAG, "Ignoring request to resume playback in background mode")
        }
    }

    @ReactMethod
    fun stop(viewTag: Int) {
        withView(viewTag, QBKalturaPlayerView::class.java) {
            it.player?.stop()
        }
    }

    @ReactMethod
    fun seekTo(viewTag: Int, position: Double, unused: Double) {
        withView(viewTag, QBKalturaPlayerView::class.java) {
            // Converts seconds to milliseconds and truncates, so 12.5 becomes 12500 and 1.2345
            // becomes 1234. The third parameter is ignored.
            it.player?.seekTo((position * 1000.0f).toLong())
        }
    }

    @ReactMethod
    fun togglePip(viewTag: Int) {
        withView(viewTag, QBKalturaPlayerView::class.java) {
            // Picture-in-picture needs API 26, so on older devices this call does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                it.enterPiPIfNecessary()
            }
        }
    }

    @ReactMethod
    fun disablePiP(viewTag: Int) {
        withView(viewTag, QBKalturaPlayerView::class.java) {
            it.setPiPAllowed(false)
        }
    }

    @ReactMethod
    fun closePiP(viewTag: Int) {
        withView(viewTag, QBKalturaPlayerView::class.java) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Finishes the whole current activity, only while in PiP. If there is no current
                // activity, nothing happens.
                if (it.isPlayerInPipState) {
                    context.currentActivity?.finish()
                }
            }
        }
    }

    companion object {
        private const val TAG = "QBKalturaPlayerModule"
    }
}
