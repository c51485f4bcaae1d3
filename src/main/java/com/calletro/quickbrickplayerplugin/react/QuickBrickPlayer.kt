package com.calletro.quickbrickplayerplugin.react

import android.view.View
import androidx.lifecycle.Lifecycle
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.calletro.reactnative.utils.ContainersUtil
import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import org.json.JSONObject
import com.calletro.kalturaplugin.react.utility.ReactArgumentsBuilder as WritableMapBuilder

/**
 * Player interface reporting playback events to React Native.
 */
interface QuickBrickPlayer {
    /**
     * Returns the player view.
     */
    fun getPlayerView(): View

    /**
     * Sets whether or not the video should be displayed inline.
     *
     * @param inline Display in line inside render tree if true.
     */
    fun setInline(inline: Boolean)

    /**
     * Whether or not PiP is allowed.
     */
    fun setPiPAllowed(
        isPiPAllowed: Boolean
    )

    /**
     * Enters PiP if necessary.
     */
    fun enterPiPIfNecessary()

    /**
     * Handle PiP lifecycle changes.
     */
    fun onPipLifecycleStateChange(
        state: Lifecycle.State
    )

    /**
     * Sets the playable item to be used.
     *
     * @param playableItem The map containing configurable playable item options.
     */
    fun setPlayableItem(
        playableItem: ReadableMap
    )

    /**
     * Sends track event.
     *
     * @param audioTracks The available audio tracks
     * @param textTracks The available text tracks
     * @param videoTracks The available video tracks
     * @param selectedAudioTrack The selected audio track
     * @param selectedTextTrack The selected text track
     * @param selectedVideoTrack The selected video track
     * @param isAd Whether or not the content is part of an ad.
     */
    fun onTracksChanged(
        audioTracks: WritableArray,
        textTracks: WritableArray,
        videoTracks: WritableArray,
        selectedAudioTrack: Int,
        selectedTextTrack: Int,
        selectedVideoTrack: Int,
        isAd: Boolean
    ) {
        // Track indices are sent as given, so whatever sentinel the caller uses for "no selection"
        // reaches JS unchanged.
        sendEvent(
            event = VideoPlayerEvent.eventTracksChanged,
            map = WritableMapBuilder()
                .putArray("audioTracks", audioTracks)
                .putArray("textTracks", textTracks)
                .putArray("videoTracks", videoTracks)
                .putInt("selectedAudioTrack", selectedAudioTrack)
                .putInt("selectedTextTrack", selectedTextTrack)
                .putInt("selectedVideoTrack", selectedVideoTrack)
                .putBoolean("isAd", isAd)
                .build()
        )
    }

    /**
     * Sends an event.
     *
     * @param event The VideoPlayerEvent.
     * @param map The event data.
     */
    fun sendEvent(
        event: VideoPlayerEvent,
        map: WritableMap?
    ) {
        // The view's context must be a ReactContext, or this cast throws ClassCastException; every
        // default event helper goes through here.
        val playerView = getPlayerView()
        (playerView.context as ReactContext)
            .also {
                // The map is logged through toHashMap before it is handed to the emitter, so a
                // null map logs null and is still delivered.
                APLogger
                    .getLogger()
                    .debug(
                        QuickBrickPlayer.TAG,
                        "Player event $event",
                        map?.toHashMap()
                    )
            }
            .getJSModule(RCTEventEmitter::class.java).receiveEvent(
                playerView.id,
                event.eventName,
                map
            )
    }

    /**
     * Sends all  ad related events.
     *
     * @param event The ad player event i.e. complete.
     * @param adInfo The ad data.
     * @param position The current position of the content.
     */
    fun sendAdEvent(
        event: VideoPlayerEvent,
        adInfo: Map<String, Any?>,
        position: Long
    ) {
        // Position arrives in milliseconds and is sent in seconds; a negative position becomes
        // -1.0, so 2500 becomes 2.5 and -1 stays -1.0. The "currentTime" key overrides any same
        // key in adInfo, because the right-hand map wins in Kotlin map addition.
        sendEvent(
            event = event,
            map = ContainersUtil.toRN(adInfo + mapOf("currentTime" to if (position < 0) -1.0 else position / 1_000.0))
        )
    }

    /**
     * Error event.
     *
     * @param errorMessage The type of error.
     * @param exception An exception.
     */
    fun onError(
        errorMessage: String,
        exception: Throwable
    ) {
        // A throwable with no message still sends a non-null "exception" string, so JS always gets
        // both fields.
        sendEvent(
            event = VideoPlayerEvent.eventError,
            map = WritableMapBuilder()
                .putString("message", errorMessage)
                .putString("exception", exception.message ?: "an error occurred")
                .build()
        )
    }

    /**
     * Current content is buffering.
     *
     * @param position The current position of playback.
     * @param isBuffering The current buffering state of the player.
     */
    fun onBuffer(
        position: Long,
        isBuffering: Boolean
    ) {
        // currentTimeMap returns a builder, so extra fields can be chained before build.
        sendEvent(
            VideoPlayerEvent.eventBuffer,
            QuickBrickPlayer
                .currentTimeMap(
                    position
                )
                .putBoolean("isBuffering", isBuffering)
                .build()
        )
    }

    /**
     * Current content has been paused.
     *
     * @param position The current position of playback.
     * @param reason The cause of the pause.
     */
    fun onPause(
        position: Long,
        reason: String
    ) {
        sendEvent(
            event = VideoPlayerEvent.eventVideoPause,
            map = QuickBrickPlayer
                .currentTimeMap(
                    position
                )
                .putString("reason", reason)
                .build()
        )
    }

    /**
     * Playback has stalled.
     *
     * @param position The current position of playback.
     */
    fun onPlaybackStalled(
        position: Long
    ) {
        sendEvent(
            event = VideoPlayerEvent.eventStalled,
            map = QuickBrickPlayer
                .currentTimeMap(
                    position
                )
                .build()
        )
    }

    /**
     * Playback rate has changed.
     *
     * @param rate The current rate of playback.
     */
    fun onPlaybackRateChange(
        rate: Float
    ) {
        sendEvent(
            event = VideoPlayerEvent.eventPlaybackRateChange,
            map = WritableMapBuilder()
                .putDouble("playbackRate", rate.toDouble())
                .build()
        )
    }

    /**
     * Video is loaded.
     *
     * @param duration The duration of the content.
     * @param currentTime The current content time in milliseconds.
     * @param seekableDuration The duration that we can seek over.
     * @param width The width of the content.
     * @param height The height of the content.
     * @param audioTracks The available audio tracks.
     * @param textTracks The available text tracks.
     * @param videoTracks The available video tracks.
     * @param isLive Whether or not the content is live.
     */
    fun onLoad(
        duration: Long,
        currentTime: Long,
        seekableDuration: Long,
        width: Int,
        height: Int,
        audioTracks: WritableArray,
        textTracks: WritableArray,
        videoTracks: WritableArray,
        isLive: Boolean
    ) {
        // Every time value goes from milliseconds to seconds, e.g. a duration of 90000 becomes
        // 90.0. naturalSize is sent as a JSON string, not as a nested map.
        sendEvent(
            event = VideoPlayerEvent.eventVideoLoad,
            map = WritableMapBuilder()
                .putDouble("duration", duration / 1_000.0)
                .putDouble("seekableDuration", seekableDuration / 1_000.0)
                .putDouble("currentTime", currentTime / 1_000.0)
                .putString(
                    "naturalSize",
                    JSONObject(
                        hashMapOf(
                            "width" to width,
                            "height" to height
                        )
                    ).toString()
                )
                .putArray("audioTracks", audioTracks)
                .putArray("textTracks", textTracks)
                .putArray("videoTracks", videoTracks)
                .putBoolean("isLive", isLive)
                .build()
        )
    }

    /**
     * Player component is ready for display.
     */
    fun onReadyForDisplay() {
        sendEvent(
            event = VideoPlayerEvent.eventReady,
            map = null
        )
    }

    /**
     * Playable is still loading.
     *
     * @param uri The playable URL.
     * @param videoType The playable type i.e. youtube.
     * @param isNetwork Whether or not the URI is accessible via network.
     */
    fun onLoadStart(
        uri: String,
        videoType: String,
        isNetwork: Boolean
    ) {
        sendEvent(
            event = VideoPlayerEvent.eventLoadStart,
            map = WritableMapBuilder()
                .putString("uri", uri)
                .putString("type", videoType)
                .putBoolean("isNetwork", isNetwork)
                .build()
        )
    }

    /**
     * Progress has changed for current content.
     *
     * @param currentTime The current content time in milliseconds.
     * @param bufferedDuration The buffered duration of the content.
     * @param seekableDuration The duration that we can seek over.
     * @param duration The duration of the content.
     * @param isLive Whether or not the content is live.
     */
    fun onProgressChange(
        currentTime: Long,
        bufferedDuration: Long,
        seekableDuration: Long,
        duration: Long,
        isLive: Boolean = false
    ) {
        // All four times are in milliseconds and are divided by 1000 before sending; isLive
        // defaults to false for callers that omit it.
        sendEvent(
            event = VideoPlayerEvent.eventProgress,
            map = WritableMapBuilder()
                .putDouble("currentTime", currentTime / 1_000.0)
                .putDouble("bufferedDuration", bufferedDuration / 1_000.0)
                .putDouble("duration", duration / 1_000.0)
                .putDouble("seekableDuration", seekableDuration / 1_000.0)
                .putBoolean("isLive", isLive)
                .build()
        )
    }

    /**
     * Current content has started playback.
     *
     * @param position The current position of playback.
     * @param reason The cause of the resume.
     */
    fun onResume(
        position: Long,
        reason: String
    ) {
        sendEvent(
            event = VideoPlayerEvent.eventVideoResume,
            map = QuickBrickPlayer
                .currentTimeMap(
                    position
                )
                .putString("reason", reason)
                .build()
        )
    }

    /**
     * Seek has started on the current content.
     *
     * @param currentTime The current content time in milliseconds.
     * @param seekTime The time we have seeked to.
     * @param duration The duration of the content.
     * @param seekableDuration The duration that we can seek over.
     * @param isLive Whether or not the content is live.
     */
    fun onSeekStarted(
        currentTime: Long,
        seekTime: Long,
        duration: Long,
        seekableDuration: Long,
        isLive: Boolean
    ) {
        // seekTime and currentTime are both converted from milliseconds to seconds, so 12000 is
        // sent as 12.0.
        sendEvent(
            event = VideoPlayerEvent.eventSeekStart,
            map = WritableMapBuilder()
                .putDouble("seekTime", seekTime / 1_000.0)
                .putDouble("currentTime", currentTime / 1_000.0)
                .putDouble("duration", duration / 1_000.0)
                .putDouble("seekableDuration", seekableDuration / 1_000.0)
                .putBoolean("isLive", isLive)
                .build()
        )
    }

    /**
     * Seek has completed on the current content.
     *
     * @param position The position to move to.
     * @param duration The duration of the content.
     * @param seekableDuration The duration that we can seek over.
     * @param isLive Whether or not the content is live.
     */
    fun sendSeekProcessed(
        position: Long,
        duration: Long,
        seekableDuration: Long,
        isLive: Boolean
    ) {
        // The position is converted through currentTimeMap, so the completed seek reports the new
        // position as currentTime in seconds.
        sendEvent(
            event = VideoPlayerEvent.eventSeekComplete,
            map = QuickBrickPlayer
                .currentTimeMap(
                    position
                )
                .putDouble("duration", duration / 1_000.0)
                .putDouble("seekableDuration", seekableDuration / 1_000.0)
                .putBoolean("isLive", isLive)
                .build()
        )
    }

    /**
     * Audio is becoming noisy.
     */
    fun audioBecomingNoisy() {
        sendEvent(
            event = VideoPlayerEvent.eventAudioBecomingNoisy,
            map = null
        )
    }

    /**
     * Content has completed playback.
     */
    fun onEnd() {
        sendEvent(
            event = VideoPlayerEvent.eventEnd,
            map = null
        )
    }

    /**
     * Full screen player dismissal.
     */
    fun onFullscreenPlayerDidDismiss() {
        sendEvent(
            event = VideoPlayerEvent.eventFullscreenDidDismiss,
            map = null
        )
    }

    /**
     * Full screen player presentation.
     */
    fun onFullscreenPlayerDidPresent() {
        sendEvent(
            event = VideoPlayerEvent.eventFullscreenDidPresent,
            map = null
        )
    }

    /**
     * Full screen player will dismiss.
     */
    fun onFullscreenPlayerWillDismiss() {
        sendEvent(
            event = VideoPlayerEvent.eventFullscreenWillDismiss,
            map = null
        )
    }

    /**
     * Full screen player will present.
     */
    fun onFullscreenPlayerWillPresent() {
        sendEvent(
            event = VideoPlayerEvent.eventFullscreenWillPresent,
            map = null
        )
    }

    companion object {
        /**
         * Tag used for logging.
         */
        const val TAG = "QuickBrickPlayer"

        /**
         * Creates registration names for events.
         */
        fun createEventTypes(
            vararg eventNames: String
        ): Map<String, Map<String, Map<String, String>>> {
            // Each name maps to itself as its bubbled registration name; a repeated name simply
            // overwrites the earlier entry.
            return mutableMapOf<String, Map<String, Map<String, String>>>().apply {
                eventNames.forEach { eventName ->
                    put(eventName, mapOf("phasedRegistrationNames" to mapOf("bubbled" to eventName)))
                }
            }
        }

        /**
         * Create a [WritableMapBuilder] with the last position of the playback.
         */
        fun currentTimeMap(
            lastPosition: Long
        ): WritableMapBuilder {
            // Converts milliseconds to seconds as a double, e.g. 1500 becomes 1.5.
            return WritableMapBuilder().putDouble("currentTime", lastPosition / 1_000.0)
        }
    }
}
