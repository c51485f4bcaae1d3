/*
 * React Native view manager that creates the player views and routes each JS prop to a setter.
 * Most setters forward to the view's player and do nothing while the view has none, so such a prop
 * is not kept for later. The manager's ReactApplicationContext is used only to check the
 * foreground before resuming, and the exported event types come from VideoPlayerEvent's names.
 */
package com.calletro.quickbrickplayerplugin.react

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout

/**
 * The "QuickBrickDefaultPlayer" React Native view: its props go to the view and its player.
 */
class QuickBrickDefaultPlayerManager(private val context: ReactApplicationContext) :
    SimpleViewManager<QuickBrickDefaultPlayerView>() {

    /**
     * JS finds the native component by this name, so it must match the name used on the JS side.
     */
    override fun getName() = REACT_CLASS

    override fun createViewInstance(context: ThemedReactContext) = QuickBrickDefaultPlayerView(context)

    override fun onDropViewInstance(view: QuickBrickDefaultPlayerView) {
        // The view is told that it leaves React Native before the base class drops it.
        view.onDetachedFromRN()
        super.onDropViewInstance(view)
    }

    /**
     * All player event names are passed as varargs to build one table of bubbling event types.
     */
    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> =
        QuickBrickPlayer.createEventTypes(*VideoPlayerEvent.allNames)

    @ReactProp(name = "entry")
    fun setEntry(view: QuickBrickDefaultPlayerView, entry: ReadableMap) = view.setPlayableItem(entry)

    @ReactProp(name = "playerId")
    fun setPlayerId(view: QuickBrickDefaultPlayerView, playerId: String?) {
        // A null id is stored as an empty string, so this setter never stores null.
        view.playerId = playerId ?: ""
    }

    @ReactProp(name = "accessibilityProps")
    fun setAccessibilityProps(view: QuickBrickDefaultPlayerView, props: ReadableMap) {
        view.accessibilityProps = props.toHashMap()
    }

    /**
     * When JS removes the prop, React Native calls the setter with this default, so autoplay goes
     * back to true.
     */
    @ReactProp(name = "autoplay", defaultBoolean = true)
    fun setAutoplay(view: QuickBrickDefaultPlayerView, autoplay: Boolean) {
        view.player?.setAutoplay(autoplay)
    }

    @ReactProp(name = "muted", defaultBoolean = false)
    fun setMuted(view: QuickBrickDefaultPlayerView, muted: Boolean) {
        view.player?.setMuted(muted)
    }

    @ReactProp(name = "rate", defaultFloat = 1f)
    fun setRate(view: QuickBrickDefaultPlayerView, rate: Float) = view.setVideoRate(rate)

    /**
     * True pauses; false resumes, unless the app is in the background.
     */
    @ReactProp(name = "paused")
    fun setPaused(view: QuickBrickDefaultPlayerView, paused: Boolean) {
        if (paused) {
            view.pause()
        } else if (isInForeground(context)) {
            view.play()
        } else {
            APLogger.info(TAG, "Ignoring request to resume playback in background mode")
        }
    }

    /**
     * Seconds from React become milliseconds for the player.
     */
    @ReactProp(name = "seek")
    fun setSeek(view: QuickBrickDefaultPlayerView, seek: ReadableMap) {
        // Nothing happens without a time key. A time of 12.5 becomes 12500 ms, and toLong cuts off
        // any part below a millisecond.
        if (seek.hasKey("time")) view.player?.seekTo((seek.getDouble("time") * 1000).toLong())
    }

    @ReactProp(name = "seekStep")
    fun setSeekStep(view: QuickBrickDefaultPlayerView, seconds: Double) {
        // For example, 10.0 seconds becomes 10000 ms.
        view.player?.seekStep = (seconds * 1000).toLong()
    }

    @ReactProp(name = "resizeMode")
    fun setResizeMode(view: QuickBrickDefaultPlayerView, resizeMode: String?) {
        // An unknown or null mode leaves the view unchanged and logs an error.
        resizeModes[resizeMode]?.also { view.setResizeMode(it) }
            ?: APLogger.error(TAG, "Unexpected resizeMode: $resizeMode")
    }

    @ReactProp(name = "inline", defaultBoolean = true)
    fun setInline(view: QuickBrickDefaultPlayerView, inline: Boolean) = view.setInline(inline)

    @ReactProp(name = "pictureInPictureEnabled")
    fun setPictureInPictureEnabled(view: QuickBrickDefaultPlayerView, enabled: Boolean) = view.setPiPAllowed(enabled)

    @ReactProp(name = "nowPlayingEnabled")
    fun setNowPlayingEnabled(view: QuickBrickDefaultPlayerView, enabled: Boolean) {
        view.player?.enableNowPlaying(enabled)
    }

    @ReactProp(name = "liveSeekingEnabled")
    fun setLiveSeekingEnabled(view: QuickBrickDefaultPlayerView, enabled: Boolean) {
        view.player?.enableLiveSeeking(enabled)
    }

    @ReactProp(name = "liveCatchUpEnabled", defaultBoolean = true)
    fun setLiveCatchUpEnabled(view: QuickBrickDefaultPlayerView, enabled: Boolean) {
        view.player?.enableLiveCatchUp(enabled)
    }

    @ReactProp(name = "showNativeSubtitles")
    fun setShowNativeSubtitles(view: QuickBrickDefaultPlayerView, show: Boolean) {
        view.player?.enableSubtitles(show)
    }

    @ReactProp(name = "subtitlesLanguage")
    fun setSubtitlesLanguage(view: QuickBrickDefaultPlayerView, language: String?) {
        view.player?.setTextLanguage(language)
    }

    @ReactProp(name = "audioTrackLanguage")
    fun setAudioTrackLanguage(view: QuickBrickDefaultPlayerView, language: String?) {
        view.player?.setAudioLanguage(language)
    }

    @ReactProp(name = "textTrackId")
    fun setTextTrackId(view: QuickBrickDefaultPlayerView, trackId: String?) {
        view.player?.selectTextTrackById(trackId)
    }

    @ReactProp(name = "audioTrackId")
    fun setAudioTrackId(view: QuickBrickDefaultPlayerView, trackId: String?) {
        // A null audio id is ignored, while the text and video setters pass null on to the player.
        trackId?.also { view.player?.selectAudioTrackById(it) }
    }

    @ReactProp(name = "videoTrackId")
    fun setVideoTrackId(view: QuickBrickDefaultPlayerView, trackId: String?) {
        view.player?.selectVideoTrackById(trackId)
    }

    @ReactProp(name = "autoAudioTrackSelection")
    fun setAutoAudioTrackSelection(view: QuickBrickDefaultPlayerView, enabled: Boolean) {
        view.player?.enableAutoAudioTrackSelection(enabled)
    }

    companion object {
        const val REACT_CLASS = "QuickBrickDefaultPlayer"
        private const val TAG = "QuickBrickDefaultPlayerManager"

        /**
         * These keys are the only resizeMode values that setResizeMode accepts.
         */
        private val resizeModes = mapOf(
            "contain" to AspectRatioFrameLayout.RESIZE_MODE_FIT,
            "cover" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            "stretch" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
            "fixedWidth" to AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
            "fixedHeight" to AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
        )

        /**
         * Whether the app's activity is resumed; without an activity that has a lifecycle, the
         * React host's state decides.
         */
        @JvmStatic
        fun isInForeground(context: Context): Boolean {
            // The cast throws for any other context, so callers must pass the React application
            // context. The fallback after ?: runs only when there is no activity or it has no
            // lifecycle; an activity that is started but not resumed gives false without
            // consulting the host.
            val reactContext = context as ReactApplicationContext
            return (reactContext.currentActivity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED)
                ?: (reactContext.lifecycleState == LifecycleState.RESUMED)
        }
    }
}
