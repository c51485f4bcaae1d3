/*
 * Turns native player callbacks into React Native events for one player view. Every on* method and
 * sendAdEvent packs its values with ReactArgumentsBuilder or ContainersUtil, converts millisecond
 * Longs to second Doubles, and passes the result to sendEvent. sendEvent sends the event through
 * RCTEventEmitter using the id of playerView, so JS receives it on the matching component
 * instance. Implementers supply playerView along with the inline, PiP and playable-item methods.
 * The companion builds the bubbling-event registration that the view manager exports, and it holds
 * the currentTime helpers that the position-based events share.
 */
package com.calletro.kalturaplugin.react

import android.view.View

import androidx.lifecycle.Lifecycle

import com.calletro.kalturaplugin.api.PlayerTracksState
import com.calletro.kalturaplugin.api.VideoPlayerEvent
import com.calletro.kalturaplugin.react.utility.ReactArgumentsBuilder
import com.calletro.kalturaplugin.react.utility.Shared
import com.calletro.reactnative.utils.ContainersUtil
import com.calletro.util.APLogger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.events.RCTEventEmitter

import org.json.JSONObject

interface QuickBrickPlayer {
    /**
     * The id of this view addresses every event, and its context must be a ReactContext, because
     * sendEvent casts it to one.
     */
    val playerView: View

    fun onProgressChange(currentTime: Long, bufferedDuration: Long, seekableDuration: Long, duration: Long, isLive: Boolean = false) {
        // All times arrive in milliseconds and are divided by 1000.0, so a currentTime of 1500 is
        // sent as 1.5.
        val args = ReactArgumentsBuilder() // for progress
            .putDouble("currentTime", currentTime / 1000.0)
            .putDouble("bufferedDuration", bufferedDuration / 1000.0)
            .putDouble("duration", duration / 1000.0)
            .putDouble("seekableDuration", seekableDuration / 1000.0)
            .putBoolean("isLive", isLive)
            .build()

        sendEvent(VideoPlayerEvent.eventProgress, args)
    }

    fun onSeek(currentTime: Long?, seekTime: Long, duration: Long, seekableDuration: Long, isLive: Boolean) {
        // When currentTime is null, no seek-start event is sent at all.
        if (currentTime != null) {
            val seekArgs = ReactArgumentsBuilder() // for start seek
                .putDouble("seekTime", seekTime / 1000.0)
                .putDouble("currentTime", currentTime / 1000.0)
                .putDouble("duration", duration / 1000.0)
                .putDouble("seekableDuration", seekableDuration / 1000.0)
                .putBoolean("isLive", isLive)
                .build()

            sendEvent(VideoPlayerEvent.eventSeekStart, seekArgs)
        }
    }

    fun sendSeekProcessed(position: Long, duration: Long, seekableDuration: Long, isLive: Boolean) {
        // The position becomes "currentTime" in seconds through the shared helper, and the builder
        // stays open for the fields added below.
        val args = positionArgumentsBuilder(position)
            .putDouble("duration", duration / 1000.0)
            .putDouble("seekableDuration", seekableDuration / 1000.0)
            .putBoolean("isLive", isLive)
            .build()

        sendEvent(VideoPlayerEvent.eventSeekComplete, args)
    }

    fun onReadyForDisplay() {
        // A null args value sends the event with no payload.
        sendEvent(VideoPlayerEvent.eventReady, null)
    }

    fun onBuffer(position: Long, isBuffering: Boolean) {
        val args = positionArgumentsBuilder(position)
            .putBoolean("isBuffering", isBuffering)
            .build()

        sendEvent(VideoPlayerEvent.eventBuffer, args)
    }

    fun onEnd() {
        sendEvent(VideoPlayerEvent.eventEnd, null)
    }

    fun onFullscreenPlayerDidDismiss() {
        sendEvent(VideoPlayerEvent.eventFullscreenDidDismiss, null)
    }

    fun onFullscreenPlayerDidPresent() {
        sendEvent(VideoPlayerEvent.eventFullscreenDidPresent, null)
    }

    fun onFullscreenPlayerWillDismiss() {
        sendEvent(VideoPlayerEvent.eventFullscreenWillDismiss, null)
    }

    fun onFullscreenPlayerWillPresent() {
        sendEvent(VideoPlayerEvent.eventFullscreenWillPresent, null)
    }

    fun audioBecomingNoisy() {
        sendEvent(VideoPlayerEvent.eventAudioBecomingNoisy, null)
    }

    fun onLoad(duration: Long, currentTime: Long, seekableDuration: Long, width: Int, height: Int,
               audioTracks: WritableArray, textTracks: WritableArray, videoTracks: WritableArray, isLive: Boolean) {

        // Width and height are sent as a JSON string rather than a nested map; for example 1920 by
        // 1080 becomes a string with "width":1920 and "height":1080.
        val naturalSize = hashMapOf(
            "width" to width,
            "height" to height
        )

        val args = ReactArgumentsBuilder()
            .putDouble("duration", duration / 1000.0)
            .putDouble("seekableDuration", seekableDuration / 1000.0)
            .putDouble("currentTime", currentTime / 1000.0)
            .putString("naturalSize", JSONObject(naturalSize as Map<*, *>).toString())
            .putArray("audioTracks", audioTracks)
            .putArray("textTracks", textTracks)
            .putArray("videoTracks", videoTracks)
            .putBoolean("isLive", isLive)
            .build()

        sendEvent(VideoPlayerEvent.eventVideoLoad, args)
    }

    /**
     * Signal that subtitles, audio and video tracks have changed.
     *
     * @param tracks Subtitle, audio and video tracks in the playing video
     * @param isAd True if the video that is changing is an ad
     */
    fun onTracksChanged(tracks: PlayerTracksState, isAd: Boolean) {
        // These start as empty arrays, and collectTracks fills them; note that collectTracks takes
        // the audio array before the text array.
        val text = Arguments.createArray()
        val audio = Arguments.createArray()
        val video = Arguments.createArray()
        Shared.collectTracks(tracks, audio, text, video)

        val args = ReactArgumentsBuilder()
            .putArray("audioTracks", audio)
            .putArray("textTracks", text)
            .putArray("videoTracks", video)
            .putInt("selectedAudioTrack", tracks.audioSelection)
            .putInt("selectedTextTrack", tracks.textSelection)
            .putInt("selectedVideoTrack", tracks.videoSelection)
            .putBoolean("isAd", isAd)
            .build()

        sendEvent(VideoPlayerEvent.eventTracksChanged, args)
    }

    fun onLoadStart(uri: String, videoType: String, isNetwork: Boolean) {
        val args = ReactArgumentsBuilder()
            .putString("uri", uri)
            .putString("type", videoType)
            .putBoolean("isNetwork", isNetwork)
            .build()

        sendEvent(VideoPlayerEvent.eventLoadStart, args)
    }

    fun onError(errorMessage: String, exception: Throwable) {
        val args = ReactArgumentsBuilder()
            .putString("message", errorMessage)
            .putString("exception", exception.message ?: "an error occurred")
            .build()

        sendEvent(VideoPlayerEvent.eventError, args)
    }

    fun onPause(position: Long, reason: String) {
        val args = positionArgumentsBuilder(position)
            .putString("reason", reason)
            .build()

        sendEvent(VideoPlayerEvent.eventVideoPause, args)
    }

    fun onResume(position: Long, reason: String) {
        val args = positionArgumentsBuilder(position)
            .putString("reason", reason)
            .build()

        sendEvent(VideoPlayerEvent.eventVideoResume, args)
    }

    fun onPlaybackRateChange(rate: Float) {
        val args = ReactArgumentsBuilder()
            .putDouble("playbackRate", rate.toDouble())
            .build()

        sendEvent(VideoPlayerEvent.eventPlaybackRateChange, args)
    }

    fun onPlaybackStalled(position: Long) {
        // The event carries only currentTime, built from the position in milliseconds.
        val args = positionArguments(position)

        sendEvent(VideoPlayerEvent.eventStalled, args)
    }

    /**
     * Emit an ad event to ReactNative
     *
     * @param event Event to emit
     * @param adInfo Map of details about the ad
     * @param currentTimeMsec Current playback position in milliseconds; a negative value is sent as -1
     */
    fun sendAdEvent(
        event: VideoPlayerEvent,
        adInfo: Map<String, Any?>,
        currentTimeMsec: Long
    ) {
        // Any negative time is sent as -1.0, so -5 becomes -1.0 while 90000 becomes 90.0.
        val currentTime = if (currentTimeMsec < 0L) -1.0 else currentTimeMsec / 1000.0
        sendEvent(
            event,
            ContainersUtil.toRN(adInfo + mapOf("currentTime" to currentTime))
        )
    }

    /**
     * Must be implemented by the Kaltura ReactNative Android interface
     */
    fun setInline(inline: Boolean)

    /**
     * Must be implemented by the Kaltura ReactNative Android interface
     */
    fun setPiPAllowed(allowed: Boolean)

    /**
     * Check the PiP event and enter PiP mode, if needed
     */
    fun enterPiPIfNecessary()

    /**
     * Capture PiP events from the PiP mode activity
     *
     * @param lifecycle PiP state lifecycle event
     */
    fun onPipLifecycleStateChange(lifecycle: Lifecycle.State)

    /**
     * Capture a new playable item
     *
     * @param playableItem The new playable item
     */
    fun setPlayableItem(playableItem: ReadableMap)

    /**
     * Send an event to ReactNative
     *
     * @param event Event to send
     * @param args Parameter fields
     */
    fun sendEvent(event: VideoPlayerEvent, args: WritableMap?) {
        val view = playerView
        // Throws ClassCastException when the view's context is not a ReactContext.
        val reactContext = view.context as ReactContext

        // The payload is logged as a HashMap, or as null when there are no args.
        APLogger.getLogger().debug(TAG, "Player event $event", args?.toHashMap())

        // receiveEvent sends the event's string name together with the view id, so JS can route
        // the event to the right component.
        reactContext
            .getJSModule(RCTEventEmitter::class.java).receiveEvent(view.id, event.event, args)
    }

    companion object {
        const val TAG = "KalturaPlayer"

        fun registerCallbackProps(listOfEvent: Array<String>): Map<String, Any> {
            val builder = MapBuilder.builder<String, Any>()
            for (event in listOfEvent) {
                // Produces an entry of the form {name: {phasedRegistrationNames: {bubbled:
                // name}}}, so the JS callback prop has the same name as the event.
                builder.put(event, MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", event)))
            }

            return builder.build()
        }

        /**
         * Converts the position from milliseconds to a "currentTime" in seconds, for example 2500
         * becomes 2.5.
         */
        private fun positionArgumentsBuilder(position: Long): ReactArgumentsBuilder {
            return ReactArgumentsBuilder()
                .putDouble("currentTime", position / 1000.0)
        }

        private fun positionArguments(position: Long): WritableMap {
            // Used when currentTime is the only field to send.
            return positionArgumentsBuilder(position).build()
        }
    }
}
