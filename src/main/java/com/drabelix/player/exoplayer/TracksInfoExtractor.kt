package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.ExoPlayer
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.VideoTrack

/**
 * Interface to transform the tracks of an [ExoPlayer] into the player's track representations.
 */
interface TracksInfoExtractor {
    /**
     * Creates [AudioTrack] instances.
     */
    fun getAudioTracks(
        player: ExoPlayer
    ): List<AudioTrack>

    /**
     * Creates [TextTrack] instances.
     */
    fun getTextTracks(
        player: ExoPlayer
    ): List<TextTrack>

    /**
     * Creates [VideoTrack] instances.
     */
    fun getVideoTracks(
        player: ExoPlayer
    ): List<VideoTrack>
}
