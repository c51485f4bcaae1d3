package com.calletro.quickbrickplayerplugin.api

import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.calletro.kalturaplugin.api.PlayerTracksState as TracksState

/**
 * Contract for a playback engine driven by the React layer: open media, attach or detach a view,
 * control playback and tracks, and report state back through CombinedEventListener.
 */
interface IPlayer {
    /**
     * Open player with specific params.
     * @param params specification of the media source.
     */
    fun open(
            params: Map<String, Any>
    )

    fun release()

    /**
     * Binds the player to a view and routes all player and progress callbacks to the listener
     * until detach is called.
     */
    fun attach(
            playerView: PlayerView,
            listener: CombinedEventListener
    )

    fun detach(
        playerView: PlayerView
    )

    /**
     * Extends the ExoPlayer listener with progress, seek, ad and track callbacks, so one object
     * receives every event the bridge forwards.
     */
    interface CombinedEventListener : Player.Listener {
        // Progress snapshot in milliseconds; seekableDurationMs is carried separately because on
        // live streams it can differ from durationMs.
        fun onProgressUpdate(
            positionMs: Long,
            bufferedPositionMs: Long,
            durationMs: Long,
            seekableDurationMs: Long,
            isPlaying: Boolean
        )

        fun onSeekStarted(
            positionMs: Long,
            bufferedPositionMs: Long,
            durationMs: Long,
            seekableDurationMs: Long,
            isPlaying: Boolean
        )

        // Unlike the seek start and progress callbacks, this one carries no seekable duration.
        fun sendSeekProcessed(
            positionMs: Long,
            bufferedPositionMs: Long,
            durationMs: Long,
            isPlaying: Boolean
        )

        // currentTime is passed beside the payload, so the payload map need not include the time
        // of the ad event.
        fun sendAdEvent(
            event: VideoPlayerEvent,
            payload: Map<String, Any?>,
            currentTime: Long
        )

        fun onTracksChanged(
            tracksState: TracksState
        )

        fun onPlayerStateChanged(
            playWhenReady: Boolean,
            state: PlayerState
        )
    }

    /**
     * Toggle controls automatic media playback.
     *
     * @param autoplay media sources should start immediately.
     */
    fun setAutoplay(autoplay: Boolean)

    fun enableSubtitles(enable: Boolean)

    fun enableAutoAudioTrackSelection(enable: Boolean)

    /**
     * Set the playback rate speed for this player.
     */
    fun setVideoRate(rate: Float)

    fun selectTextTrackById(id: String?)
    fun selectAudioTrackById(id: String)
    fun selectVideoTrackById(id: String?)

    fun enableLiveSeeking(enable: Boolean)
    fun enableLiveCatchUp(enable: Boolean)
    fun setUserAgent(userAgent: String)

    /**
     * Total duration of the media source
     */
    fun getDuration(): Long

    /**
     * Get seekable range on live streams
     */
    fun getSeekableDuration(): Long

    /**
     * Set the playback muted with value.
     *
     * @param muted changed flag value.
     */
    fun setMuted(muted: Boolean)

    /**
     * Whether playback proceeds as soon as the player is ready.
     */
    var playWhenReady: Boolean

    fun getCurrentPosition(): Long

    fun isPlaying(): Boolean

    fun play()
    fun pause()
    fun stop()
    fun seekTo(milliseconds: Long)
    /**
     * ff and rw move by the given step in milliseconds; callers such as the picture-in-picture
     * controls pass seekStep.
     */
    fun ff(step: Long)
    fun rw(step: Long)
    var seekStep: Long

    fun getEntry(): Map<String, Any>?

    fun getMediaSession(): MediaSessionCompat?

    fun isPlayingAd(): Boolean

    fun getAdsUrl(): String?
    fun getContentDuration(): Long
    fun getContentPosition(): Long
    fun getContentSeekableDuration(): Long
    fun enableNowPlaying(enable: Boolean)
    fun isSeeking(): Boolean
    fun isCurrentWindowLive(): Boolean
    fun getTracksState(): TracksState

    /**
     * Returns the underlying engine untyped, so callers must cast it and depend on the concrete
     * implementation.
     */
    fun getPlayerImpl(): Any

    fun canPlayInBackground(): Boolean

    /**
     * Return the mediaSource that represents the currently active media source.
     */
    fun getMediaSource(): MediaSource?
    fun getBufferedPosition(): Long
    fun setTextLanguage(language: String?)

    fun setAudioLanguage(language: String?)
    fun getVideoFormat(): Format?

    enum class PlayerState {
        // Mirrors the four ExoPlayer playback states so listeners need no ExoPlayer constants.
        IDLE, BUFFERING, READY, ENDED;
    }
}
