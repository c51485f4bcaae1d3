/*
 * Converts PlayKit's PKTracks into the plugin's PlayerTracksState by mapping each video, audio and
 * text track to a TrackInfo. The caller's selected audio and text indices pass through unchanged.
 */
package com.calletro.kalturaplugin.kaltura.tracks

import com.calletro.kalturaplugin.api.PlayerTracksState
import com.calletro.kalturaplugin.api.TrackInfo
import com.kaltura.playkit.player.PKTracks

object TrackHelper {

    fun mapTracksInfo(trackInfo: PKTracks, selectedAudioIndex: Int, selectedTextIndex: Int): PlayerTracksState {
        // Video tracks carry no label or language, so uniqueId fills both of the first two fields,
        // the language is an empty string, and codecName goes last.
        val videoTracks = trackInfo.videoTracks
            .map {
                TrackInfo(
                    it.uniqueId,
                    it.uniqueId,
                    "",
                    it.codecName
                )
            }

        val audioTracks = trackInfo.audioTracks
            .map {
                TrackInfo(
                    it.uniqueId,
                    it.label,
                    it.language,
                    it.codecName
                )
            }

        // Text tracks put mimeType in the last field where the other kinds put a codec name.
        val textTracks = trackInfo.textTracks
            .map {
                TrackInfo(
                    it.uniqueId,
                    it.label,
                    it.language,
                    it.mimeType
                )
            }
        // Argument order is audio, text, video. The selected video index is always 0, and each
        // list is copied into a mutable list.
        return PlayerTracksState(
            audioTracks.toMutableList(),
            textTracks.toMutableList(),
            videoTracks.toMutableList(),
            selectedAudioIndex,
            selectedTextIndex,
            0
        )
    }
}
