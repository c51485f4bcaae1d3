package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.video.VideoSize
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.VideoTrack

/**
 * Interface to transform single ExoPlayer track formats into the player's track representations.
 */
interface TrackInfoExtractor {
    /**
     * Creates an [AudioTrack], or returns null if the track should not be listed.
     */
    fun getAudioTrack(
        index: TrackIndex,
        format: Format,
        selected: Boolean,
        video: Format?
    ): AudioTrack?

    /**
     * Creates a [TextTrack], or returns null if the track should not be listed.
     */
    fun getTextTrack(
        index: TrackIndex,
        format: Format,
        selected: Boolean
    ): TextTrack?

    /**
     * Returns the track among [tracks] which signals that text is disabled, or null if there is none.
     */
    fun getDisabledText(tracks: List<TextTrack>): TextTrack?

    /**
     * Creates a [VideoTrack], or returns null if the track should not be listed. [videoSize] is the
     * current video size, if known.
     */
    fun getVideoTrack(
        index: TrackIndex,
        format: Format,
        selected: Boolean,
        videoSize: VideoSize?
    ): VideoTrack?

}
