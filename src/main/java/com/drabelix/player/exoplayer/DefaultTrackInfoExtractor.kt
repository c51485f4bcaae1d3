/*
 * Converts the metadata of an ExoPlayer Format into the player's video, audio and text track
 * models, and builds an optional "off" subtitle entry. Each getter fills a builder, using shared
 * helpers for language checks, flag bits, NO_VALUE fallbacks and choosing a track kind, so all
 * three track types handle missing data the same way.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.video.VideoSize
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.TrackKind
import com.drabelix.player.base.VideoTrack

/**
 * Default implementation of [TrackInfoExtractor]. This translates the track metadata of an ExoPlayer
 * [Format] into the player's track models.
 */
class DefaultTrackInfoExtractor : TrackInfoExtractor {

    override fun getVideoTrack(index: TrackIndex, format: Format, selected: Boolean, videoSize: VideoSize?): VideoTrack? {
        return VideoTrack.Builder().also {
            // Without a Format id, the id is made from the track position, so group 1, track 0
            // gives "video_1_0".
            it.id = format.id ?: "video_${index.groupIndex}_${index.trackIndex}"
            it.label = format.label?.takeIf(String::isNotEmpty)
            it.language = format.language.takeIf {
                isValidLanguage(it)
            }
            it.kind = toKind(format.roleFlags, format.sampleMimeType ?: "video/unknown", TrackKind.MAIN)
            it.default = format.selectionFlags.hasBit(C.SELECTION_FLAG_DEFAULT)
            it.selected = selected
            // Unknown dimensions (NO_VALUE) take the rendered VideoSize instead, then 0 if that is
            // also missing.
            it.width = format.width.ifNoValue(videoSize?.width ?: 0)
            it.height = format.height.ifNoValue(videoSize?.height ?: 0)
            // toInt truncates the frame rate, so 29.97 becomes 29, and a NO_VALUE of -1f becomes
            // -1, which then maps to 0.
            it.frameRate = format.frameRate.toInt().ifNoValue(0)
            it.bitrate = format.bitrate
            it.codec = format.codecs
        }.build()
    }

    override fun getAudioTrack(index: TrackIndex, format: Format, selected: Boolean, video: Format?): AudioTrack {
        return AudioTrack.Builder().also {
            it.id = format.id ?: "audio_${index.groupIndex}_${index.trackIndex}"
            it.label = format.label?.takeIf(String::isNotEmpty)
            // A track is given the video track's language only when its own language is null,
            // empty or "und".
            it.language = when {
                isValidLanguage(format.language) -> format.language
                // Fall back to the language of the accompanying video track
                isValidLanguage(video?.language) -> video?.language
                else -> null
            }
            it.kind = toKind(format.roleFlags, format.sampleMimeType ?: "audio/unknown", TrackKind.MAIN)
            it.default = format.selectionFlags.hasBit(C.SELECTION_FLAG_DEFAULT)
            it.selected = selected
            // An unknown channel count is reported as 0, not -1.
            it.channels = format.channelCount.ifNoValue(0)
            it.bitrate = format.bitrate
            it.codec = format.codecs
        }.build()
    }

    override fun getTextTrack(index: TrackIndex, format: Format, selected: Boolean): TextTrack {
        return TextTrack.Builder().also {
            it.id = format.id ?: "text_${index.groupIndex}_${index.trackIndex}"
            it.label = format.label?.takeIf(String::isNotEmpty)
            it.language = format.language.takeIf {
                isValidLanguage(it)
            }
            it.kind = toKind(format.roleFlags, format.sampleMimeType ?: "text/unknown", TrackKind.SUBTITLES)
            it.default = format.selectionFlags.hasBit(C.SELECTION_FLAG_DEFAULT)
            it.selected = selected
            // A forced track blocks the "off" entry that getDisabledText would build.
            it.forced = format.selectionFlags.hasBit(C.SELECTION_FLAG_FORCED)
        }.build()
    }

    /**
     * Returns null when any track is forced, so there is no way to turn subtitles off.
     */
    override fun getDisabledText(tracks: List<TextTrack>): TextTrack? {
        if (tracks.any(TextTrack::forced)) {
            // Subtitles must be enabled
            return null
        }

        return TextTrack.Builder().also {
            it.id = "text_off"
            it.kind = TrackKind.EMPTY
            // The "off" entry counts as selected only when no real text track is selected,
            // including when the list is empty.
            it.selected = tracks.none(TextTrack::selected)
        }.build()
    }

    private fun isValidLanguage(languageCode: String?): Boolean {
        return when (languageCode) {
            // "und" is the ISO 639 code for an undetermined language, so it counts as having no
            // language.
            null, "", "und" -> false
            else -> true
        }
    }

    private fun Int.hasBit(bit: Int): Boolean {
        // This is true if the value shares any set bit with the mask, not only when every bit of
        // the mask is set.
        return this.and(bit) != 0
    }

    private fun Int.ifNoValue(value: Int): Int {
        return when (this) {
            Format.NO_VALUE -> value
            else -> this
        }
    }

    /**
     * Role bits are tested in a fixed order, so the first match wins. For example, MAIN|DUB gives
     * MAIN.
     */
    private fun toKind(roleFlags: Int, mimeType: String, fallback: TrackKind): TrackKind {
        // For finding a proper value, we only care about the following role flags.
        return when {
            // This check must come first. NO_VALUE is -1, which has every bit set, so it would
            // otherwise match MAIN.
            roleFlags == Format.NO_VALUE -> fallback
            roleFlags.hasBit(C.ROLE_FLAG_MAIN) -> TrackKind.MAIN
            roleFlags.hasBit(C.ROLE_FLAG_ALTERNATE) -> TrackKind.ALTERNATIVE
            roleFlags.hasBit(C.ROLE_FLAG_CAPTION) -> TrackKind.CAPTIONS
            roleFlags.hasBit(C.ROLE_FLAG_SUBTITLE) -> TrackKind.SUBTITLES
            roleFlags.hasBit(C.ROLE_FLAG_DUB) -> TrackKind.TRANSLATION
            roleFlags.hasBit(C.ROLE_FLAG_DESCRIBES_VIDEO) -> TrackKind.DESCRIPTIONS
            // This is reached only when none of the listed role bits are set, for example when
            // roleFlags is 0. Closed-caption MIME types then still map to CAPTIONS.
            mimeType == MimeTypes.APPLICATION_CEA608 ||
            mimeType == MimeTypes.APPLICATION_CEA708 ||
            mimeType == MimeTypes.APPLICATION_MP4CEA608 -> TrackKind.CAPTIONS
            else -> fallback
        }
    }

}
