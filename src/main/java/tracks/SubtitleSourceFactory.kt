/*
 * Builds one ExoPlayer subtitle source from a track map, loaded through the given HTTP data source
 * factory, or returns null and logs an error.
 */
package tracks

import android.net.Uri
import com.calletro.util.APLogger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.MimeTypes

/**
 * Makes a media source for a side-loaded subtitle track of the entry: source is its URL, type its
 * MIME type (else told from the extension), language and label are optional.
 */
object SubtitleSourceFactory {
    /**
     * Keys are lower-case extensions, matched after the URL's extension has been lower-cased.
     */
    private val mimeTypes = mapOf(
        "vtt" to MimeTypes.TEXT_VTT,
        "ttml" to MimeTypes.APPLICATION_TTML,
        "srt" to MimeTypes.APPLICATION_SUBRIP,
        "ass" to MimeTypes.TEXT_SSA,
        "ssa" to MimeTypes.TEXT_SSA
    )

    fun createSubtitleSource(track: Map<String, String>, factory: HttpDataSource.Factory): MediaSource? {
        val source = track["source"]
        val mimeType = track["type"]
            ?: mimeTypes[source?.substringBefore('?')?.substringAfterLast('.')?.lowercase()]
        if (source.isNullOrEmpty() || mimeType == null) {
            APLogger.error("SubtitleSourceFactory", "Skipping subtitles track without a known source: $track")
            return null
        }

        val subtitle = MediaItem.SubtitleConfiguration.Builder(Uri.parse(source))
            .setMimeType(mimeType)
            .setLanguage(track["language"] ?: C.LANGUAGE_UNDETERMINED)
            .setLabel(track["label"])
            .setRoleFlags(C.ROLE_FLAG_SUBTITLE)
            .build()
        // C.TIME_UNSET leaves the duration unknown to the player.
        return SingleSampleMediaSource.Factory(factory).createMediaSource(subtitle, C.TIME_UNSET)
    }
}
