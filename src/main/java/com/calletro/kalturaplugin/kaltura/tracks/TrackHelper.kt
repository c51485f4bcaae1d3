package com.calletro.kalturaplugin.kaltura.tracks

import com.calletro.kalturaplugin.api.PlayerTracksState
import com.calletro.kalturaplugin.api.TrackInfo
import media.PlayerTracks

/**
 * Maps player track lists into the bridge-facing PlayerTracksState.
 */
object TrackHelper {

    fun mapTracksInfo(trackInfo: PlayerTracks, selectedVideoIndex: Int, selectedAudioIndex: Int): PlayerTracksState {
        val videoTracks = trackInfo.videoTracks
            .map {
                // Video tracks reuse uniqueId as the label and leave the language empty.
                TrackInfo(
                    it.uniqueId,
                    it.uniqueId,
                    "",
                    it.q()
                )
            }

        val audioTracks = trackInfo.audioTracks
            .map {
                TrackInfo(
                    it.uniqueId,
                    it.s(),
                    it.b(),
                    it.q()
                )
            }

        val textTracks = trackInfo.textTracks
            .map {
                TrackInfo(
                    it.uniqueId,
                    it.o(),
                    it.b(),
                    it.p()
                )
            }
        // List order matches the PlayerTracksState constructor (audio, text, video), not the order
        // built above; the last index is always 0.
        return PlayerTracksState(
            audioTracks.toMutableList(),
            textTracks.toMutableList(),
            videoTracks.toMutableList(),
            selectedVideoIndex,
            selectedAudioIndex,
            0
        )
    }
}
