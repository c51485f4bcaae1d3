/*
 * Three separate checks for the caller to combine; each looks for keywords in the declared type,
 * ignoring case, before judging by the URL.
 */
package playerutils

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.util.Util

/**
 * Tells the stream type from the entry's content type, else from the URL's extension. A URL that
 * none of them matches is left to the Content-Type probe.
 */
object ContentTypeDetector {
    private val progressiveExtensions = setOf("mp4", "m4a", "m4v", "mp3", "aac", "webm", "mkv", "ogg", "ts")

    /**
     * Util.inferContentType judges by the URL's path, so a path ending in .m3u8 counts as HLS.
     */
    fun isHls(uri: String, type: String?) =
        type.mentions("mpegurl", "hls") || Util.inferContentType(Uri.parse(uri)) == C.CONTENT_TYPE_HLS

    fun isDash(uri: String, type: String?) =
        type.mentions("dash") || Util.inferContentType(Uri.parse(uri)) == C.CONTENT_TYPE_DASH

    /**
     * The type words include mpeg, which HLS types such as application/x-mpegURL also contain. By
     * URL, movie.MP4 gives the extension mp4 and matches, while a last segment without a dot gives
     * "" and does not.
     */
    fun isProgressive(uri: Uri, type: String?) =
        type.mentions("mp4", "mpeg", "webm", "progressive") ||
                uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase() in progressiveExtensions

    /**
     * A null type never matches, which leaves the decision to the URL.
     */
    private fun String?.mentions(vararg words: String) =
        this != null && words.any { contains(it, ignoreCase = true) }
}
