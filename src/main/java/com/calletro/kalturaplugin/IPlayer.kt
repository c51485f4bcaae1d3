/*
 * Declares what a player wrapper exposes: playback state and position, the ExoPlayer track
 * selector, media source and video format, and controls to open, attach to a layout, play, seek,
 * skip, stop and choose subtitle and audio languages. Events flow back through the
 * CombinedEventListener given to attach.
 */
package com.calletro.kalturaplugin

import android.widget.RelativeLayout
import com.kaltura.android.exoplayer2.Format
import com.kaltura.android.exoplayer2.source.MediaSource
import com.kaltura.android.exoplayer2.text.TextOutput
import com.kaltura.android.exoplayer2.trackselection.MappingTrackSelector
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PlayerEvent

interface IPlayer {
    val isPlaying: Boolean
    val isReady: Boolean
    val currentPosition: Long

    var playWhenReady: Boolean
    val isPlayingAd: Boolean
    val playerImpl: Any
    val duration: Long
    val videoFormat: Format
    val entry: Map<String, Any>?
    val trackSelector: MappingTrackSelector
    val mediaSource: MediaSource
    val bufferedPosition: Long
    val adsUrl: String?
    val isCurrentWindowLive: Boolean

    /**
     * Extends TextOutput so subtitle cues arrive through the same listener as state, error, ad,
     * position and track updates. The flag defaults to true for callers that pass only the type.
     */
    interface CombinedEventListener : TextOutput {
        fun onKalturaStateChanged(type: PlayerEvent.Type, flag: Boolean = true)
        fun onKalturaError(error: PKError)
        fun onAdEvent(name: String, event: Map<String, Any?>)
        fun onPositionUpdate(currentSec: Long, durationSec: Long, bufferedSec: Long)
        fun onTracksChanged(tracks: Map<String, List<Map<String, Any>>>)
    }

    fun open(params: Map<String, Any>)
    fun play()
    fun setVideoRate(rate: Float)
    fun enableNowPlaying(enabled: Boolean)
    fun attach(layout: RelativeLayout, listener: CombinedEventListener)
    fun pause()
    /**
     * ff and rw take skip lengths in seconds, as their parameter names state.
     */
    fun ff(skipTimeSeconds: Long)
    fun rw(skipTimeSeconds: Long)
    fun seekTo(position: Long)
    fun stop()
    fun release()
    fun enableSubtitles(flag: Boolean)
    fun setSubtitlesLanguage(language: String)
    fun setAudioLanguage(language: String)
    fun selectBestSubtitles()
    fun detach()
}
