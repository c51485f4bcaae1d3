/*
 * Turns player track lists into React Native maps for the bridge: collectTracks walks the audio,
 * text and video lists of a PlayerTracksState, serializes each track through toRN and appends it
 * to the matching caller-supplied array.
 */
package com.calletro.kalturaplugin.react.utility

import com.calletro.kalturaplugin.api.PlayerTracksState
import com.calletro.kalturaplugin.api.TrackInfo
import com.calletro.reactnative.utils.obj2rn.ReactNativeSerializer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.kaltura.android.exoplayer2.Format

object Shared {

     const val TRACK_AUDIO_KEY = "audio"
     const val TRACK_TEXT_KEY = "text"
     const val TRACK_VIDEO_KEY = "video"

    /**
     * Builds a track map from a Format: index and type are always put, while language, title and
     * id are added only when that Format field is non-null.
     */
    private fun collectTrackInfo(format: Format, index: Int): WritableMap {
        val map = Arguments.createMap()
        map.putInt("index", index)
        format.language?.let { map.putString("language", it) }
        format.label?.let { map.putString("title", it) }
        format.id?.let { map.putString("id", it) }
        map.putString("type", format.sampleMimeType)
        return map
    }

    //here index is in fact property of ((List<TrackInfo>)List)
    private fun toRN(index: Int, trackInfo: TrackInfo): WritableMap {
        // The serializer result is cast to WritableMap, so a non-map result throws
        // ClassCastException; index is put afterwards and replaces any index key the serializer
        // produced.
        return (ReactNativeSerializer.toRN(trackInfo) as WritableMap).apply {
            putInt("index", index)
        }
    }

    fun collectTracks(trackInfo: PlayerTracksState,
                              availableAudio: WritableArray,
                              availableText: WritableArray,
                              availableVideo: WritableArray
    ) {
        // Indexes restart at 0 for each list and are not array positions: the arrays are appended
        // to, not cleared, so if availableAudio already holds two maps, the first audio track
        // pushed here still gets index 0.
        trackInfo.listAudio.forEachIndexed { index, audioTrackInfo ->
            val audioTrack = toRN(index, audioTrackInfo)
            availableAudio.pushMap(audioTrack)
        }

        trackInfo.listText.forEachIndexed { index, textTrackInfo ->
            val subtitleTrack = toRN(index, textTrackInfo)
            availableText.pushMap(subtitleTrack)
        }

        trackInfo.listVideo.forEachIndexed { index, videoTrackInfo ->
            val playerTrack = toRN(index, videoTrackInfo)
            availableVideo.pushMap(playerTrack)
        }
    }
}
