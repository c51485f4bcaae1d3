package com.calletro.kalturaplugin.api

/**
 * Each entry's string is the event name sent to the JS side. Renaming a Kotlin constant is
 * harmless, but changing its string changes the name listeners receive.
 */
enum class VideoPlayerEvent(val event: String) {

    /**
     * Fired when the Video's play is resumed
     */
    eventVideoResume("onPlayerResume"),

    /**
     * Fired when the Video's play is paused
     */
    eventVideoPause("onPlayerPause"),

    /**
     * Fired when Video's seek begins.
     */
    eventSeekStart("onPlayerSeekStart"),

    /**
     * Fired when Video's seek ends.
     */
    eventSeekComplete("onPlayerSeekComplete"),

    /**
     * Fired when player session start.
     */
    eventonPlayerSessionStart("onPlayerSessionStart"),

    /**
     * Fired when player session ends.
     */
    eventSessionEnd("onPlayerSessionEnd"),

    /**
     * Fired when Video's playback rate change.
     */
    eventPlaybackRateChange("onPlaybackRateChange"),

    /**
     * Fired when the video has loaded metadata
     */
    eventVideoLoad("onVideoLoad"),

    /**
     * Fired when the video has started loading.
     */
    eventLoadStart("onVideoLoadStart"),

    /**
     * Fired when playback buffered duration changes.
     * */
    eventBuffer("onVideoBuffer"),

    /**
     * Fired when playback stalled.
     */
    eventStalled("onPlaybackStalled"),

    /**
     * Fired when ready for display.
     */
    eventReady("onReadyForDisplay"),

    /**
     * Fired on playback progress updates.
     */
    eventProgress("onVideoProgress"),

    /**
     * Fired when an error is occurred during playback
     */
    eventError("onVideoError"),

    /**
     * Fired when video ended playing
     */
    eventEnd("onVideoEnd"),

    /**
     * Fired when video fullscreen will start presented
     */
    eventFullscreenWillPresent("onVideoFullscreenPlayerWillPresent"),

    /**
     * Fired when video fullscreen is presented
     */
    eventFullscreenDidPresent("onVideoFullscreenPlayerDidPresent"),

    /**
     * Fired when video fullscreen will dismiss from presentation.
     */
    eventFullscreenWillDismiss("onVideoFullscreenPlayerWillDismiss"),

    /**
     * Fired when video fullscreen is dismissed
     */
    eventFullscreenDidDismiss("onVideoFullscreenPlayerDidDismiss"),

    /**
     * fired when timedMetadata is discovered.
     */
    eventTimedMetadata("onTimedMetadata"),

    /**
     * Fired when audio or video tracks were changed
     */
    eventTracksChanged("onTracksChanged"),

    /**
     * Fired when subtitle is available
     */
    eventSubtitles("eventSubtitles"),

    /**
     * Fires on Video's bandwidth update.
     * */
    eventBandwidth("onVideoBandwidthUpdate"),

    /**
     * These ad and PiP events use their own constant name as the event string.
     */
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

    /**
     * Fired when the app loses or gains the audio focus.
     */
    eventAudioFocusChange("onAudioFocusChanged"),

    /**
     * Fired when the external playback state changes
     */
    eventExternalPlaybackChange("eventExternalPlaybackChange"),

    /**
     * Fired when audio is becoming noisy
     */
    eventAudioBecomingNoisy("onVideoAudioBecomingNoisy");

    /**
     * The string value carries the reason for a change in play-when-ready state. It is sent under
     * the payload key "reason".
     */
    enum class PlayWhenReadyChangeReason(val value: String){
        UserRequest("user_request"),
        AudioFocusLoss("audio_focus_loss"),
        AudioBecomingNoisy("audio_becoming_noisy"),
        Remote("remote"),
        EndOfMediaItem("end_of_media_item"),
        Unknown("unknown"),
        Idle("idle"),
        VideoReady("video_ready")
    }

    /**
     * These are the payload keys attached to event bodies. The JS side reads these exact strings.
     */
    companion object {
        const val payloadPropDuration = "duration"
        const val payloadPropSeekTime = "seekTime"
        const val payloadPropCurrentTime = "currentTime"
        const val payloadPropBufferedDuration = "bufferedDuration"
        const val payloadPropPlayableDuration = "playableDuration"
        const val payloadPropSeekableDuration = "seekableDuration"
        const val payloadPropVideoWidth = "width"
        const val payloadPropVideoHeight = "height"
        const val payloadNaturalSize = "naturalSize"
        const val payloadPropError = "error"
        const val payloadPropPlaybackRate = "playbackRate"
        const val payloadPropAudioTracks = "audioTracks"
        const val payloadPropVideoTracks = "videoTracks"
        const val payloadPropTextTracks = "textTracks"
        const val payloadPropSelectedTextTrack = "selectedTextTrack"
        const val payloadPropSelectedAudioTrack = "selectedAudioTrack"
        const val payloadPropSelectedVideoTrack = "selectedVideoTrack"
        const val payloadPropIsNetwork = "isNetwork"
        const val payloadPropisAd = "isAd"
        const val payloadPropisBuffering = "isBuffering"
        const val payloadPropisCurrentWindowLive = "isLive"
        const val payloadPropHasAudioFocus = "hasAudioFocus"
        const val payloadPropIsExternalPlaybackActive = "isExternalPlayBackActive"
        const val payloadPropTextUri = "uri"
        const val payloadPropTextType = "type"
        const val payloadPropPlaybackStateChangeReason = "reason"

        @JvmStatic
        fun getListOfEvent(): Array<String> {
            // Lists every event string in declaration order, so all of them can be registered as
            // exportable event names at once.
            return values().map { it.event }.toTypedArray()
        }
    }
}
