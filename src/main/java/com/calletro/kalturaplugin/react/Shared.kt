/*
 * Turns the tracks in an ExoPlayer mapped track selection into JSON strings and appends them to
 * caller-supplied React arrays, one for subtitles and one for audio. collectTracks walks every
 * renderer, every track group of that renderer and every format in the group, and sorts each
 * format by the prefix of its sample MIME type. For each kept format, collectTrackInfo builds a
 * React map, which is converted to a JSONObject and pushed as a string, so the JavaScript side
 * receives strings to parse rather than objects.
 */
package com.calletro.kalturaplugin.react

import com.calletro.util.APLogger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.kaltura.android.exoplayer2.Format
import com.kaltura.android.exoplayer2.trackselection.MappingTrackSelector
import org.json.JSONObject

object Shared {

    const val TRACK_VIDEO_KEY = "video"
    const val TRACK_TEXT_KEY = "text"
    const val TRACK_AUDIO_KEY = "audio"
    const val TAG = "QBKalturaPlayerView"

    /**
     * The index written is the caller's track group index, so two formats in one group carry the
     * same index. Language, title and id are added only when the format has them, while type is
     * always written from the sample MIME type.
     */
    private fun collectTrackInfo(format: Format, index: Int): WritableMap {

        val trackMap = Arguments.createMap()
        trackMap.putInt("index", index)
        format.language?.let {
            trackMap.putString("language", it)
        }
        format.label?.let {
            trackMap.putString("title", it)
        }
        format.id?.let {
            trackMap.putString("id", it)
        }
        trackMap.putString("type", format.sampleMimeType)
        return trackMap

    }


    /**
     * Only appends to the given arrays and never clears them, so calling it twice with the same
     * arrays lists every track twice.
     */
    fun collectTracks(trackInfo: MappingTrackSelector.MappedTrackInfo,
                        availableSubs: WritableArray,
                        availableAudio: WritableArray) {

        val rendererCount = trackInfo.rendererCount
        if ( rendererCount > 0 ) {


            for (rendererIndex in 0 until rendererCount) {

                val trackGroups = trackInfo.getTrackGroups(rendererIndex)
                val trackGroupsCount = trackGroups.length

                for (trackGroupIndex in 0 until trackGroupsCount) {
                    val group = trackGroups.get(trackGroupIndex)
                    for (formatIndex in 0 until group.length) {
                        val format = group.getFormat(formatIndex)
                        APLogger.verbose(TAG, "Track format: $format")

                        // Comparing the safe call with true sends formats with a null MIME type,
                        // and video formats, past both branches.
                        if (format.sampleMimeType?.startsWith("text") == true) {
                            val trackMap = collectTrackInfo(format, trackGroupIndex)
                            val track = JSONObject(trackMap.toHashMap())
                            availableSubs.pushString(track.toString())

                        } else if (format.sampleMimeType?.startsWith("audio") == true) {
                            val trackMap = collectTrackInfo(format, trackGroupIndex)
                            val track = JSONObject(trackMap.toHashMap())
                            availableAudio.pushString(track.toString())
                        }
                    }

                }

            }
        }

    }
}
