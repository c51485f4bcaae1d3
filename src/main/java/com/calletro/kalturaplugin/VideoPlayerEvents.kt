/*
 * Holds the string names of player events that can be registered and the keys used inside their
 * payloads, and listOfEvent gathers the event names into one array. Constant names and values
 * differ in places: eventVideoPause holds "eventVideoPause", but eventVideoLoad holds
 * "onVideoLoad". So listeners must match on the value, not the constant's name.
 */
package com.calletro.kalturaplugin

/** List of possible events to register. */
@Suppress("NAME_SHADOWING")
class VideoPlayerEvents {
    /**
     * const values are inlined into calling code at compile time, so a changed value reaches
     * callers only once they are recompiled.
     */
    companion object {

        const val eventVideoPause = "eventVideoPause"
        /**
         * Same value as eventResume below, so both constants name one event.
         */
        const val eventVideoResume = "onPlaybackResume"
        const val eventVideoLoad = "onVideoLoad"
        const val eventLoadStart = "onVideoLoadStart"
        const val eventError = "onVideoError"
        const val eventProgress = "onVideoProgress"
        const val eventBandwidth = "onVideoBandwidthUpdate"

        const val eventIdle = "onVideoIdle"
        const val eventSeek = "onVideoSeek"
        const val eventEnd = "onVideoEnd"

        /**
         * Fullscreen presentation comes as will/did pairs, one pair for present and one for
         * dismiss.
         */
        const val eventFullscreenWithPresend = "onVideoFullscreenPlayerWillPresent"
        const val eventFullscreenDidPresent = "onVideoFullscreenPlayerDidPresent"
        const val eventFullscreenWillDismiss = "onVideoFullscreenPlayerWillDismiss"
        const val eventFullscreenDidDismiss = "onVideoFullscreenPlayerDidDismiss"

        const val eventStalled = "onPlaybackStalled"
        const val eventResume = "onPlaybackResume"
        const val eventReady = "onReadyForDisplay"
        const val eventBuffer = "onVideoBuffer"
        const val eventTimedMetadata = "onTimedMetadata"

        const val eventAudioBecomingNoisy = "onVideoAudioBecomingNoisy"
        const val eventAudioFocusChange = "onAudioFocusChanged"
        const val eventPlaybackRateChange = "onPlaybackRateChange"
        const val eventExternalPlaybackChange = "eventExternalPlaybackChange"

        /**
         * Keys for data carried inside event payloads; none of them is in listOfEvent.
         */
        const val payloadPropCurrentTime = "currentTime"
        const val payloadPropDuration = "duration"
        const val payloadPropCurrentPosition = "currentPosition"
        const val payloadPropPlayableDuration = "playableDuration"
        const val payloadPropSeekableDuration = "seekableDuration"
        const val payloadPropSeekTime = "seekTime"
        const val payloadPropPlaybackRate = "playbackRate"

        const val payloadPropIsExternalPlaybackActive = "isExternalPlayBackActive"
        const val payloadPropAudioTracks = "audioTracks"
        const val payloadPropTextTracks = "textTracks"
        const val payloadPropVideoWidth = "width"
        const val payloadPropVideoHeight = "height"
        const val payloadPropError = "error"
        const val payloadPropHasAudioFocus = "hasAudioFocus"
        const val payloadPropTextType = "type"
        const val payloadPropTextUri = "uri"

        const val payloadNaturalSize = "naturalSize"
        const val payloadPropIsNetwork = "isNetwork"

        /* subtitles */
        const val eventSubtitlesLanguages = "eventSubtitlesLanguages"
        const val eventSubtitles = "eventSubtitles"

        /**
         * Both constants hold "isCurrentWindowLive", and neither is in listOfEvent.
         */
        const val isCurrentWindowLive = "isCurrentWindowLive"
        const val payloadisCurrentWindowLive = "isCurrentWindowLive"

        /**
         * Ad callbacks; all seven are in listOfEvent.
         */
        const val onAdBreakBegin = "onAdBreakBegin"
        const val onAdBreakEnd = "onAdBreakEnd"
        const val onAdError = "onAdError"
        const val onAdBegin = "onAdBegin"
        const val onAdEnd = "onAdEnd"
        const val onAdSkipped = "onAdSkipped"
        const val onAdClicked = "onAdClicked"

        /**
         * The getter builds a new array on each read, so a caller may change its copy without
         * affecting others. The array has 32 entries but only 31 distinct names, because
         * eventVideoResume and eventResume share "onPlaybackResume". It leaves out the payload
         * keys and both isCurrentWindowLive constants.
         */
        val listOfEvent: Array<String>
            get() = arrayOf<String>(
                eventVideoPause,
                eventVideoResume,
                eventVideoLoad,
                eventLoadStart,
                eventError,
                eventProgress,
                eventBandwidth,
                eventSeek,
                eventEnd,
                eventFullscreenWithPresend,
                eventFullscreenDidPresent,
                eventFullscreenWillDismiss,
                eventFullscreenDidDismiss,
                eventStalled,
                eventResume,
                eventReady,
                eventBuffer,
                eventIdle,
                eventTimedMetadata,
                eventAudioBecomingNoisy,
                eventAudioFocusChange,
                eventPlaybackRateChange,
                eventExternalPlaybackChange,
                eventSubtitlesLanguages,
                eventSubtitles,
                onAdBreakBegin,
                onAdBreakEnd,
                onAdError,
                onAdBegin,
                onAdEnd,
                onAdSkipped,
                onAdClicked)
    }
}
