/*
 * Stand-in for the Youbora lib6 SDK (NPAW), an analytics service that no registry serves: the
 * ExoPlayer adapter reads the player and fires the view's events from its listener callbacks.
 */
package com.npaw.youbora.lib6.exoplayer2

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.npaw.youbora.lib6.adapter.PlayerAdapter

open class Exoplayer2Adapter(player: ExoPlayer) : PlayerAdapter<ExoPlayer>(player), Player.Listener {
    init {
        player.addListener(this)
    }

    override fun getPlayerName() = "ExoPlayer2"
    override fun getTitle() = player.mediaMetadata.title?.toString()
    override fun getResource() = player.currentMediaItem?.localConfiguration?.uri?.toString()
    override fun getPlayhead() = player.currentPosition / 1000.0
    override fun getDuration() = player.duration.takeIf { it != C.TIME_UNSET }?.let { it / 1000.0 }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            fireBufferEnd()
            fireResume()
        } else if (player.playbackState == Player.STATE_READY) {
            firePause()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> fireBufferBegin()
            Player.STATE_ENDED -> fireStop()
        }
    }

    override fun onPlayerError(error: PlaybackException) = fireError(error.message)

    override fun dispose() = player.removeListener(this)
}
