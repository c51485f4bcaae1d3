/*
 * Lets JavaScript control a native player view through its React view tag. Most methods go through
 * withView, which queues a UI block, resolves the tag and runs the action only when the view is a
 * QuickBrickDefaultPlayerView. Views that fail to resolve are logged and the call is dropped.
 * Offsets and positions arrive in seconds and are converted to milliseconds by toMillis.
 * stopBackgroundPlayback skips the view and stops the player held in PlayerHolder directly.
 */
package com.calletro.quickbrickplayerplugin.react

import android.os.Build
import android.view.View
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.UIManagerModule
import playerholder.PlayerHolder

class QuickBrickDefaultPlayerModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String = TAG

    /**
     * The action runs later on the UI thread, not before this method returns. If the
     * UIManagerModule lookup gives null, nothing is queued. A view of another class is skipped
     * without any log.
     */
    private fun <T : View?> withView(viewTag: Int, viewClass: Class<T>, action: (T) -> Unit) {
        context.getNativeModule(UIManagerModule::class.java)?.addUIBlock { manager ->
            try {
                val view = manager.resolveView(viewTag)
                if (viewClass.isInstance(view)) {
                    action(viewClass.cast(view)!!)
                }
            } catch (exception: IllegalViewOperationException) {
                // A view that is gone, as after an unmount, is only logged, so a late call does
                // not fail the UI block.
                APLogger.error(
                    TAG,
                    "Error while trying to resolve view or apply action", exception
                )
            }
        }
    }

    @ReactMethod
    fun play(viewTag: Int) {
        // A resume request is honoured only while QuickBrickDefaultPlayerManager.isInForeground
        // reports true; otherwise it is logged and dropped.
        if (QuickBrickDefaultPlayerManager.isInForeground(context)) {
            withView(viewTag, QuickBrickDefaultPlayerView::class.java) {
                it.play()
            }
        } else {
            APLogger.info(TAG, "Ignoring request to resume playback in background mode")
        }
    }

    @ReactMethod
    fun pause(viewTag: Int) {
        withView(viewTag, QuickBrickDefaultPlayerView::class.java) {
            it.pause()
        }
    }

    @ReactMethod
    fun stopBackgroundPlayback() {
        // Reads the LiveData value at call time; when no player is held, nothing is stopped.
        val player = PlayerHolder.getInstance().playerLiveData.value
        player?.let {
            // stop() is queued on the UI queue thread, so the player may still be playing when
            // this method returns.
            context.runOnUiQueueThread {
                player.stop()
            }
        }
    }

    @ReactMethod
    fun togglePip(viewTag: Int) {
        withView(viewTag, QuickBrickDefaultPlayerView::class.java) {
            // Picture-in-picture needs API 26 (Android O), so on older versions this call does
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                it.enterPiPIfNecessary()
            }
        }
    }

    @ReactMethod
    fun closePiP(viewTag: Int) {
        withView(viewTag, QuickBrickDefaultPlayerView::class.java) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Closing PiP finishes the current activity, and only when the view reports it is
                // in the PiP state; outside PiP the call does nothing.
                if (it.isPlayerInPipState) {
                    val activity = context.getCurrentActivity()
                    activity?.finish()
                }
            }
        }
    }

    @ReactMethod
    fun selectTextTrackById(viewTag: Int, trackId: String?) {
        withView(viewTag, QuickBrickDefaultPlayerView::class.java) {
            it.player?.selectTextTrackById(trackId)
        }
    }

    @ReactMethod
    fun selectAudioTrackById(viewTag: Int, trackId: String) {
        withView(viewTag, QuickBrickDefaultPlayerView::class.java) {
            it.player?.selectAudioTrackById(trackId)
        }
    }

    @ReactMethod
    fun disablePiP(viewTag: Int) {
        withView(viewTag, QuickBrickDefaultPlayerView::class.java) {
            it.setPiPAllowed(false)
        }
    }

    @ReactMethod
    fun rewind(viewTag: Int, offset: Double) {
        withView(viewTag, QuickBrickDefaultPlayerView::class.java) {
            // The offset is in seconds, so 10.0 is passed to rw as 10000 ms.
            it.player?.rw(offset.toMillis())
        }
    }

    @ReactMethod
    fun forward(viewTag: Int, offset: Double) {
        withView(viewTag, QuickBrickDefaultPlayerView::class.java) {
            it.player?.ff(offset.toMillis())
        }
    }

    // The second argument is accepted from JS but not used
    @ReactMethod
    fun seekTo(viewTag: Int, position: Double, unused: Double) {
        withView(viewTag, QuickBrickDefaultPlayerView::class.java) {
            // toLong truncates toward zero, so 12.5 s becomes 12500 ms and any fraction of a
            // millisecond is dropped.
            it.player?.seekTo(position.toMillis())
        }
    }

    companion object {
        private const val TAG = "QuickBrickDefaultPlayerModule"

        // Converts seconds to milliseconds
        fun Double.toMillis() = (this * 1000).toLong()
    }
}
