/*
 * Gives each player event a fixed string name, carries a nested set of string-valued reasons for
 * play-when-ready changes, and holds the payload key names sent with events. Callers see the
 * constructor strings through eventName, not the Kotlin constant names. allNames and
 * getListOfEvent return every event string in declaration order.
 */
package com.calletro.quickbrickplayerplugin.api

/**
 * The string is private and is exposed only through eventName, so two constants could map to
 * strings that look nothing like their names; for example, eventReady is "onReadyForDisplay".
 */
enum class VideoPlayerEvent(
    private val event: String
) {
    // Playback state changes
    eventVideoResume("onPlayerResume"),
    eventVideoPause("onPlayerPause"),

    eventSeekStart("onPlayerSeekStart"),
    eventSeekComplete("onPlayerSeekComplete"),

    //Session
    eventonPlayerSessionStart("onPlayerSessionStart"),
    eventSessionEnd("onPlayerSessionEnd"),

    eventPlaybackRateChange("onPlaybackRateChange"),
    eventVideoLoad("onVideoLoad"),
    eventLoadStart("onVideoLoadStart"),
    eventBuffer("onVideoBuffer"),
    eventStalled("onPlaybackStalled"),
    eventReady("onReadyForDisplay"),
    eventProgress("onVideoProgress"),
    eventError("onVideoError"),
    eventEnd("onVideoEnd"),
    eventFullscreenWillPresent("onVideoFullscreenPlayerWillPresent"),
    eventFullscreenDidPresent("onVideoFullscreenPlayerDidPresent"),
    eventFullscreenWillDismiss("onVideoFullscreenPlayerWillDismiss"),
    eventFullscreenDidDismiss("onVideoFullscreenPlayerDidDismiss"),
    eventTimedMetadata("onTimedMetadata"),
    eventTracksChanged("onTracksChanged"),
    eventSubtitles("eventSubtitles"),
    eventBandwidth("onVideoBandwidthUpdate"),

    // ads
    onAdRequest("onAdRequest"),
    onAdBreakBegin("onAdBreakBegin"),
    onAdBegin("onAdBegin"),
    onAdClicked("onAdClicked"),
    onAdSkipped("onAdSkipped"),
    onAdTapped("onAdTapped"),
    onAdError("onAdError"),
    onAdEnd("onAdEnd"),
    onAdBreakEnd("onAdBreakEnd"),

    onPiPEnter("onPiPEnter"),
    onPiPExit("onPiPExit"),
    onPiPCloseByUser("onPiPCloseByUser"),

    // audio focus
    eventAudioFocusChange("onAudioFocusChanged"),

    // external playback
    eventExternalPlaybackChange("eventExternalPlaybackChange"),

    eventAudioBecomingNoisy("onVideoAudioBecomingNoisy");

    /**
     * Each reason carries a lowercase snake_case string, returned by getValue, such as
     * AudioFocusLoss to "audio_focus_loss".
     */
    enum class PlayWhenReadyChangeReason
        (private val value: String) {
        UserRequest("user_request"),
        AudioFocusLoss("audio_focus_loss"),
        AudioBecomingNoisy("audio_becoming_noisy"),
        Remote("remote"),
        EndOfMediaItem("end_of_media_item"),
        Unknown("unknown"),
        Idle("idle"),
        VideoReady("video_ready");

        fun getValue(): String {
            return value
        }
    }

    /**
     * Returns the constructor string, e.g. eventVideoPause.eventName is "onPlayerPause".
     */
    val eventName: String
        get() = event

    /**
     * Payload keys must be matched exactly as the strings spell them, which can differ from the
     * property names: payloadPropisCurrentWindowLive is "isLive" and
     * payloadPropIsExternalPlaybackActive is "isExternalPlayBackActive".
     */
    companion object {
        const val payloadPropCurrentTime = "currentTime"
        const val payloadPropIsExternalPlaybackActive = "isExternalPlayBackActive"
        const val payloadPropAudioTracks = "audioTracks"
        const val payloadPropBufferedDuration = "bufferedDuration"
        const val payloadPropDuration = "duration"
        const val payloadPropisBuffering = "isBuffering"
        const val payloadPropisAd = "isAd"
        const val payloadPropError = "error"
        const val payloadPropHasAudioFocus = "hasAudioFocus"
        const val payloadPropisCurrentWindowLive = "isLive"
        const val payloadPropIsNetwork = "isNetwork"
        const val payloadNaturalSize = "naturalSize"
        const val payloadPropPlaybackRate = "playbackRate"
        const val payloadPropSeekTime = "seekTime"
        const val payloadPropSeekableDuration = "seekableDuration"
        const val payloadPropSelectedAudioTrack = "selectedAudioTrack"
        const val payloadPropSelectedTextTrack = "selectedTextTrack"
        const val payloadPropSelectedVideoTrack = "selectedVideoTrack"
        const val payloadPropTextTracks = "textTracks"
        const val payloadPropTextType = "type"
        const val payloadPropTextUri = "uri"
        const val payloadPropVideoHeight = "height"
        const val payloadPropVideoWidth = "width"
        const val payloadPropVideoTracks = "videoTracks"

        const val payloadPropPlaybackStateChangeReason = "reason"

        /**
         * Rebuilt on every read from values(), so each caller gets a new array in declaration
         * order, starting with "onPlayerResume" and ending with "onVideoAudioBecomingNoisy".
         */
        val allNames: Array<String>
            get() = values().map(VideoPlayerEvent::eventName).toTypedArray()

        @JvmStatic
        fun getListOfEvent(): Array<String> {
            return allNames
        }
    }
}
