package com.calletro.kalturaplugin.helper

import android.net.Uri
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.kaltura.android.exoplayer2.C
import com.kaltura.android.exoplayer2.MediaItem
import com.kaltura.android.exoplayer2.source.MediaSource
import com.kaltura.android.exoplayer2.source.SingleSampleMediaSource
import com.kaltura.android.exoplayer2.trackselection.MappingTrackSelector
import com.kaltura.android.exoplayer2.upstream.HttpDataSource
import com.kaltura.android.exoplayer2.util.MimeTypes

object TracksHelpers {
    const val TAG = "TracksHelpers"

    @JvmStatic
    val preferredLocale: String
        get() {
            val availableLocalizations = AppData.getAvailableLocalizations()
            val deviceLocale = AppData.getLocale().toString()

            if (availableLocalizations.isNotEmpty()) {
                // The device locale wins only when it is one of the app's localizations; otherwise
                // the first listed localization is used, and the device locale is the fallback
                // only when the list is empty.
                if (availableLocalizations.contains(deviceLocale))
                    return deviceLocale
                else return availableLocalizations[0]
            }
            return deviceLocale
        }

    /**
     * Tries to determine MIME type based on the text track source url. Checks for a known
     * extensions. If no matches, will return null.
     *
     * @param src URL of the text stream
     * @return MIME type name, if any.
     */
    private fun resolveSubsMIME(src: String): String? {
        // Matching is on the exact, case-sensitive suffix, so a URL with a query string or an
        // upper-case extension such as ".VTT" resolves to null.
        return if (src.endsWith(".vtt")) {
            MimeTypes.TEXT_VTT
        } else if (src.endsWith(".ttml")) {
            MimeTypes.APPLICATION_TTML
        } else if (src.endsWith(".srt")) {
            MimeTypes.APPLICATION_SUBRIP
        } else if (src.endsWith(".ass") || src.endsWith(".ssa")) {
            MimeTypes.TEXT_SSA
        } else {
            APLogger.warn(TAG, "Failed to resolve MIME type for text stream $src")
            null
        }
    }

    /**
     * Returns all renderers of the specified type.
     *
     * @param trackInfo A [MappingTrackSelector.MappedTrackInfo] describing the mapping of tracks to renderers
     * @param trackType A [C] track type.
     * @return A list containing all matching renderer index, or empty
     */
    fun getAllRendersOfType(trackInfo: MappingTrackSelector.MappedTrackInfo, trackType: Int): List<Int> {
        val rendererCount = trackInfo.rendererCount
        // An empty mapping returns an empty list, never null, so callers can iterate without
        // checks.
        if (rendererCount <= 0) return emptyList()

        val list = ArrayList<Int>()
        for (i in 0 until rendererCount) {
            if (trackInfo.getRendererType(i) == trackType) {
                list.add(i)
            }
        }
        return list
    }

    /**
     * Returns the first occurence of renderer of the specified type.
     *
     * @param trackInfo A [MappingTrackSelector.MappedTrackInfo] describing the mapping of tracks to renderers
     * @param trackType A [C] track type.
     * @return A index of the renderer if it is present or null elsewhere
     */
    fun getFirstRenderOfType(trackInfo: MappingTrackSelector.MappedTrackInfo, trackType: Int): Int? {
        val rendererCount = trackInfo.rendererCount
        if (rendererCount <= 0) return null

        // Renderer indices are scanned in ascending order, so the lowest index of the matching
        // type is returned.
        for (i in 0 until rendererCount) {
            if (trackInfo.getRendererType(i) == trackType) {
                return i
            }
        }
        return null
    }

    /**
     * Parses given text source url based on supplied factory.
     *
     * @param track descriptor of the text stream
     * @param factory BaseFactory instance
     * @return Media source for the text source url and content type
     */
    fun parseTextTrack(track: Map<String, String>, factory: HttpDataSource.BaseFactory): MediaSource? {
        // Only "source" is required; a missing "language" falls back to "und" and a missing
        // "label" stays null.
        val source = track["source"]

        if (source.isNullOrEmpty()) {
            APLogger.error("PlayerKaltura", "Missing 'source' url in the subtitles track")
            return null
        }

        val mime = resolveSubsMIME(source)

        // A source with an unrecognised extension yields null rather than a media source, so the
        // track is dropped instead of being loaded with a guessed type.
        if (mime != null) {
            // selection flags -1, role flags mark the track as subtitle
            val subtitle = MediaItem.Subtitle(
                Uri.parse(source),
                mime,
                track["language"] ?: "und",
                -1,
                C.ROLE_FLAG_SUBTITLE,
                track["label"]
            )
            // The duration is left unset, so the subtitle sample has no known length at creation.
            return SingleSampleMediaSource.Factory(factory)
                .createMediaSource(subtitle, C.TIME_UNSET)
        }
        return null
    }

}
