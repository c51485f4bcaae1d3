/*
 * Connects the React Native "KalturaPlayerView" component to a QBKalturaPlayerView by applying
 * each JS prop to the view or to its player. Most setters call through view.player with a safe
 * call, so a prop that arrives while the view has no player changes nothing. createViewInstance
 * builds the view, and onDropViewInstance notifies it before the base class drops it. Bubbling
 * event names come from VideoPlayerEvent through QuickBrickPlayer.registerCallbackProps. The
 * "paused" prop always pauses, but it resumes only when resumeAllowed agrees, which on TV requires
 * the activity to be in the foreground.
 */
package com.calletro.kalturaplugin.react

import android.app.Activity
import android.util.Log

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.calletro.kalturaplugin.api.IPlayer
import com.calletro.kalturaplugin.api.VideoPlayerEvent
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class QBKalturaPlayerViewManager(private val context: ReactApplicationContext) :
    SimpleViewManager<QBKalturaPlayerView>() {

    @ReactProp(name = "autoplay", defaultBoolean = true)
    fun setAutoplay(view: QBKalturaPlayerView, autoplay: Boolean) {
        // When the prop is removed from JS, React Native passes the declared default, so autoplay
        // goes back to true.
        view.player?.setAutoplay(autoplay)
    }

    @ReactProp(name = "playerId")
    fun setPlayerId(view: QBKalturaPlayerView, playerId: String) {
    }

    @ReactProp(name = "onKeyChanged")
    fun onKeyChanged(view: QBKalturaPlayerView, map: ReadableMap?) {
    }

    @ReactProp(name = "accessibilityProps")
    fun setAccessibilityProps(view: QBKalturaPlayerView, accessibilityProps: ReadableMap) {
        // Converts the map into a plain HashMap and replaces the view's previous accessibility
        // props as a whole.
        view.accessibilityProps = accessibilityProps.toHashMap()
    }

    @ReactProp(name = "entry")
    fun setEntry(view: QBKalturaPlayerView, entry: ReadableMap) {
        Log.d("Kan Player Manager", "setEntry ${entry.toHashMap()}")
        // The entry goes to the view still as a ReadableMap, and the view handles loading it.
        view.setPlayableItem(entry)
    }

    @ReactProp(name = "rate")
    fun setRate(view: QBKalturaPlayerView, rate: Double) {
        // JS numbers arrive as Double and are narrowed to Float, so 1.25 is passed as 1.25f.
        view.player?.setVideoRate(rate.toFloat())
    }

    @ReactProp(name = "src")
    fun setSrc(view: QBKalturaPlayerView, source: ReadableMap) {
        APLogger.error("KalturaPlayerManager", "Please use 'entry' property to pass the data")
    }

    @ReactProp(name = "inline")
    fun setInline(view: QBKalturaPlayerView, isInline: Boolean) {
        view.setInline(isInline)
    }

    @ReactProp(name = "muted", defaultBoolean = false)
    fun setMuted(view: QBKalturaPlayerView, muted: Boolean) {
        view.player?.setMuted(muted)
    }

    @ReactProp(name = "liveSeekingEnabled", defaultBoolean = false)
    fun setLiveSeekingEnabled(view: QBKalturaPlayerView, liveSeekingEnabled: Boolean) {
        APLogger.warn(
            TAG,
            "Prop liveSeekingEnabled is not supported in the current native Kaltura"
        )
    }

    @ReactProp(name = "pictureInPictureEnabled")
    fun setPictureInPictureEnabled(view: QBKalturaPlayerView, pictureInPictureEnabled: Boolean) {
        view.setPiPAllowed(pictureInPictureEnabled)
    }

    @ReactProp(name = "nowPlayingEnabled")
    fun setNowPlaying(view: QBKalturaPlayerView, isEnabled: Boolean) {
        view.player?.enableNowPlaying(isEnabled)
    }

    @ReactProp(name = "subtitlesLanguage")
    fun setSubtitlesLanguage(view: QBKalturaPlayerView, language: String) {
        view.player?.setTextLanguage(language)
    }

    @ReactProp(name = "subtitlesTrackId")
    fun selectSubtitlesTrackById(view: QBKalturaPlayerView, trackId: String?) {
        // The "subtitlesTrackId" and "textTrackId" props both call selectTextTrackById, so
        // whichever prop is set last decides the text track.
        view.player?.selectTextTrackById(trackId)
    }

    @ReactProp(name = "textTrackId")
    fun selectTextTrackById(view: QBKalturaPlayerView, trackId: String?) {
        view.player?.selectTextTrackById(trackId)
    }

    @ReactProp(name = "videoTrackId")
    fun selectVideoTrackById(view: QBKalturaPlayerView, trackId: String?) {
        view.player?.selectVideoTrackById(trackId)
    }

    @ReactProp(name = "audioTrackId")
    fun selectAudioTrackById(view: QBKalturaPlayerView, trackId: String?) {
        // A null arrives when the prop is cleared, and the current audio selection is then left as
        // it is.
        if (trackId == null) {
            APLogger.warn(TAG, "unexpected: ReactProp audioTrackId passed as null")
            return
        }

        view.player?.selectAudioTrackById(trackId)
    }

    @ReactProp(name = "showNativeSubtitles")
    fun setShowNativeSubtitles(view: QBKalturaPlayerView, show: Boolean) {
    }

    @ReactProp(name = "audioTrackLanguage")
    fun setAudioTrackLanguage(view: QBKalturaPlayerView, language: String) {
        view.player?.setAudioLanguage(language)
    }

    @ReactProp(name = "seek")
    fun setSeek(view: QBKalturaPlayerView, seek: ReadableMap) {
        // If the map has no "time" key, the method returns and no seek happens.
        val time = when {
            seek.hasKey("time") -> seek.getDouble("time")
            else -> return
        }
        // Converts seconds to milliseconds and truncates the result, so a time of 12.3456 becomes
        // 12345 ms.
        val msec = (time * 1000).toLong()
        view.player?.seekTo(msec)
    }

    @ReactProp(name = "seekStep")
    fun setSeekStep(view: QBKalturaPlayerView, step: Int) {
        // The Int from JS is widened to Long and stored on the player without any conversion of
        // units.
        view.player?.seekStep = step.toLong()
    }

    @ReactProp(name = "resizeMode")
    fun setResizeMode(view: QBKalturaPlayerView, resizeMode: String?) {
        // A cleared prop leaves the current resize mode in place.
        if (resizeMode == null) return

        // Translates the JS resizeMode name into the player enum; for example "contain" becomes
        // fit and "cover" becomes zoom.
        val mode = resizeModes[resizeMode]
        if (mode == null) {
            APLogger.error(TAG, "Unexpected resizeMode: $resizeMode")
            return
        }

        view.player?.setResizeMode(mode)
    }

    /**
     *  Called to pause or resume playback
     *
     *  @param view The player view
     *  @param playerState True pauses the player, false resumes it when resuming is allowed
     */
    @ReactProp(name = "paused")
    fun setPlayerState(view: QBKalturaPlayerView, playerState: Boolean?) {
        // A null value does nothing, so it neither pauses nor resumes playback.
        if (playerState == null) return

        if (playerState) {
            view.player?.pause()
        } else if (resumeAllowed(context)) {
            view.player?.play()
        } else {
            APLogger.info(TAG, "Ignoring request to resume playback in background mode")
        }
    }

    override fun createViewInstance(context: ThemedReactContext): QBKalturaPlayerView {
        return QBKalturaPlayerView(context)
    }

    override fun onDropViewInstance(view: QBKalturaPlayerView) {
        // The view is notified first, while the base class still holds it.
        view.onDetachedFromRN()

        super.onDropViewInstance(view)
    }

    override fun getExportedCustomBubblingEventTypeConstants(): Map<String, Any> {
        // Each VideoPlayerEvent name is registered as a bubbling event whose JS prop has the same
        // name.
        return QuickBrickPlayer.registerCallbackProps(VideoPlayerEvent.getListOfEvent())
    }

    override fun getName(): String {
        return REACT_CLASS
    }

    companion object {
        /**
         * getName returns this name, and JS must use the same name to create the native component.
         */
        const val REACT_CLASS = "KalturaPlayerView"

        private const val TAG = "KalturaPlayerManager"

        /**
         * Keys are the resizeMode strings that JS may send; any other string gets an error log in
         * setResizeMode.
         */
        private val resizeModes = mapOf(
            "contain" to IPlayer.ResizeMode.fit,
            "fixedWidth" to IPlayer.ResizeMode.fixedWidth,
            "fixedHeight" to IPlayer.ResizeMode.fixedHeight,
            "stretch" to IPlayer.ResizeMode.fill,
            "cover" to IPlayer.ResizeMode.zoom
        )

        /**
         * Check if it's OK to resume playback from REACT prop
         */
        @JvmStatic
        fun resumeAllowed(context: ReactApplicationContext): Boolean {
            // On devices that are not TV, resuming is always allowed.
            if (!OSUtil.isTv()) return true

            // Skip on TV in the background
            val currentActivity: Activity? = context.currentActivity

            // The state is null when there is no current activity or when the activity is not a
            // LifecycleOwner.
            val state = (currentActivity as? LifecycleOwner)
                ?.lifecycle
                ?.currentState
            // Resumes only from RESUMED, so an activity that is only STARTED returns false; with
            // no activity state, the React context's lifecycle state decides.
            return state?.isAtLeast(Lifecycle.State.RESUMED)
                ?: (context.lifecycleState == LifecycleState.RESUMED)
        }
    }
}
