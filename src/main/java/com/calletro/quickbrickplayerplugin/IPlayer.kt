/*
 * Declares what a player must expose. This covers read-only playback state, such as live status,
 * playing and ad flags, positions, duration and video format. It also covers operations to open an
 * entry map, attach to and detach from a PlayerView, control transport and rate, pick audio and
 * subtitle tracks, and toggle background and now-playing behaviour.
 */
package com.calletro.quickbrickplayerplugin

import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.ui.PlayerView
import g.f.a.b.d1
import g.f.a.b.d2.b0
import g.f.a.b.e2.k_2
import g.f.a.b.f2.g_2
import g.f.a.b.j2.r

interface IPlayer {

    val isCurrentWindowLive: Boolean

    val isPlaying: Boolean

    val isPlayingAd: Boolean

    val currentPosition: Long

    val contentPosition: Long

    val bufferedPosition: Long

    val duration: Long

    val videoFormat: Format?

    val adsUrl: String

    val mediaSource: b0?

    val playWhenReady: Boolean

    val playerImpl: Any

    val mediaSession: MediaSessionCompat

    fun canPlayInBackground(): Boolean

    fun open(entry: Map<String, *>)

    fun attach(playerView: PlayerView, listener: CombinedEventListener)

    fun detach()

    fun setPlayWhenReady(playWhenReady: Boolean)

    fun play()

    fun pause()

    fun stop()

    fun release()

    fun seekTo(position: Long)

    fun ff(position: Long)

    fun rw(position: Long)

    fun setVideoRate(rate: Float)

    fun setAudioLanguage(language: String)

    fun setSubtitlesLanguage(language: String)

    fun enableSubtitles(enabled: Boolean)

    fun selectBestSubtitles()

    fun setUserAgent(userAgent: String)

    fun getTrackSelector(): g_2?

    fun enableNowPlaying(enabled: Boolean)

    fun getEntry(): Map<String, *>

    /**
     * A single object receives callbacks for all three extended listener types, which is why
     * attach takes it as one argument; it also reports ad events with their parameters and a
     * playback position.
     */
    interface CombinedEventListener: d1.a, k_2, r {

        fun sendAdEvent(event: VideoPlayerEvent, params: Map<String, Any?>, position: Long)

    }

}
