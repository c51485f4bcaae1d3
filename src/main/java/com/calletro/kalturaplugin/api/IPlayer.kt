/*
 * Defines the contract a player implementation exposes: opening an entry map, playback control,
 * track and language selection, seeking, and position and duration queries. It also covers
 * attaching to a view container together with a CombinedEventListener. Through that listener the
 * player reports state, errors, buffering, seeks, quality, tracks, ad events and rate changes.
 * Because the listener extends TextOutput, it also receives text output such as subtitle cues.
 */
package com.calletro.kalturaplugin.api

import android.widget.RelativeLayout
import com.kaltura.android.exoplayer2.Format
import com.kaltura.android.exoplayer2.source.MediaSource
import com.kaltura.android.exoplayer2.text.TextOutput
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PlayerEvent

/**
 * A generic interface for a player component.
 */
interface IPlayer {

    /**
     * -1 is the default for each field, so it marks a value that was not provided.
     */
    class QualityInfo(
        val videoWidth: Int = -1,
        val videoHeight: Int = -1,
        val videoBitrate: Int = -1,
        val audioBitrate: Int = -1,
        val videoThroughput: Int = -1
    )

    interface CombinedEventListener : TextOutput {
        /**
         * Callers that omit initiatedByUser report the change as user-initiated.
         */
        fun onKalturaStateChanged(state: PlayerEvent.Type, initiatedByUser: Boolean = true)
        fun onKalturaError(error: PKError)
        fun onBuffer(isBufferStarted: Boolean)
        /**
         * Reports both ends of the seek, along with the buffered position and duration at that
         * moment.
         */
        fun onSeek(seekStartPosition: Long, seekEndPosition: Long, bufferedPosition: Long, duration: Long, initiatedByUser: Boolean)
        fun onSeekCompleted(position: Long, bufferedPosition: Long, duration: Long, initiatedByUser: Boolean)
        fun onQualityChange(info: QualityInfo)
        fun onTracksChanged(tracks: PlayerTracksState)
        fun onAdEvent(eventType: VideoPlayerEvent, eventData: Map<String, Any?>?)
        fun onContentResumed()
        fun onPlaybackRateChange(rate: Float)
    }

    fun open(entry: Map<String, Any>)

    fun getPlayWhenReady(): Boolean
    fun setPlayWhenReady(playWhenReady: Boolean)
    fun play()
    fun pause()
    fun setMuted(muted: Boolean)
    fun setVideoRate(rate: Float)
    fun setAutoplay(autoplay: Boolean)
    fun stop()
    /**
     * Video and text selection accept null, but audio selection requires an ID.
     */
    fun selectVideoTrackById(id: String?)
    fun selectAudioTrackById(id: String)
    fun selectTextTrackById(id: String?)
    fun setTextLanguage(language: String?)
    fun setAudioLanguage(language: String?)
    fun enableAutoAudioTrackSelection(enable: Boolean)
    fun enableSubtitles(enable: Boolean)
    fun enableNowPlaying(enable: Boolean)
    /**
     * A mutable step size held by the player. rw and ff instead take their distance as an explicit
     * millisecond argument.
     */
    var seekStep: Long
    fun seekTo(position: Long)
    fun rw(milliseconds: Long)
    fun ff(milliseconds: Long)
    fun getCurrentPosition(): Long
    fun getBufferedPosition(): Long
    fun canPlayInBackground () : Boolean
    fun getEntry(): Map<String, Any>?

    fun getPlayerImpl(): Any?

    fun getAdsUrl(): String?

    fun isPlayingAd(): Boolean

    fun getDuration(): Long

    fun getContentPosition(): Long

    fun getSeekableDuration(): Long

    fun isCurrentWindowLive(): Boolean

    /**
     * True once the opened entry has been ready to play.
     */
    fun isReady(): Boolean

    fun getMediaSource(): MediaSource?

    fun getVideoFormat(): Format?

    fun release()

    fun setResizeMode(mode: ResizeMode)

    fun isPlaying(): Boolean

    fun getTracksState(): PlayerTracksState?

    fun detach()

    /**
     * Pairs the view container with the listener that receives every CombinedEventListener
     * callback.
     */
    fun attach(viewContainer: RelativeLayout, listener: CombinedEventListener)

    /**
     * The constant names are lowercase, so any code matching them by string must use that exact
     * spelling.
     */
    enum class ResizeMode { fit, fixedWidth, fixedHeight, fill, zoom }
}
