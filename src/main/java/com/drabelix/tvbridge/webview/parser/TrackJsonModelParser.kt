/*
 * Converts the player's audio and text tracks to JSON strings and back. Outgoing tracks go through
 * the shared serializer, then get a type of "audio" or "subtitles" and a readable name; the list
 * form puts all audio tracks before all text tracks in one array. Incoming strings are parsed with
 * org.json and handed to the serializer.
 */
package com.drabelix.tvbridge.webview.parser

import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.DefaultSourceSerializer
import com.drabelix.player.base.TextTrack
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object TrackJsonModelParser {
    val serializer = DefaultSourceSerializer()

    /**
     * Uses the language's display name in the device's default locale, e.g. "fr" gives "French" on
     * an English device; the label is used only when language is null or empty.
     */
    private fun buildTrackName(language: String?, label: String?): String? {
        if (language.isNullOrEmpty()) {
            return label
        }

        val locale = Locale(language)
        return locale.displayName
    }

    private fun toJsonTree(trackInfo: AudioTrack): JSONObject {
        val json = serializer.toPersistentMap(trackInfo)

        json.put("type", "audio")
        json.put("name", buildTrackName(trackInfo.language, trackInfo.label))

        return json
    }

    private fun toJsonTree(trackInfo: TextTrack): JSONObject {
        val json = serializer.toPersistentMap(trackInfo)

        json.put("type", "subtitles")
        json.put("name", buildTrackName(trackInfo.language, trackInfo.label))

        return json
    }

    fun audioFromJson(json: String?): AudioTrack? {
        if (json.isNullOrEmpty()) {
            return null
        }

        // Malformed JSON makes the JSONObject constructor throw JSONException.
        val obj = JSONObject(json)
        return serializer.toAudioTrack(obj)
    }

    fun textFromJson(json: String?): TextTrack? {
        if (json.isNullOrEmpty()) {
            return null
        }

        val obj = JSONObject(json)
        return serializer.toTextTrack(obj)
    }

    fun toJson(trackInfo: AudioTrack?): String {
        if (trackInfo == null) {
            // A null track yields an empty string, not JSON null.
            return ""
        }

        return toJsonTree(trackInfo).toString()
    }

    fun toJson(trackInfo: TextTrack?): String {
        if (trackInfo == null) {
            return ""
        }

        return toJsonTree(trackInfo).toString()
    }

    fun toJson(audioTracks: List<AudioTrack>?, textTracks: List<TextTrack>?): String {
        val json = JSONArray()

        if (audioTracks != null) {
            for (audioTrack in audioTracks) {
                json.put(toJsonTree(audioTrack))
            }
        }

        if (textTracks != null) {
            for (textTrack in textTracks) {
                json.put(toJsonTree(textTrack))
            }
        }

        return json.toString()
    }
}
