/*
 * Classifies a media source as DASH, HLS or progressive: each check passes on either a
 * case-insensitive substring of the URI or an exact match in a fixed MIME set, and one match is
 * enough.
 */
package com.calletro.analytics.youbora.utils

import android.net.Uri

import java.io.File

import com.google.android.exoplayer2.util.MimeTypes

object MimeHelper {

    private val dashFormats = setOf(
        "application/dash+xml"
    )

    private val hlsFormats = setOf(
        "video/hls",
        "video/x-mpegURL",
        "audio/x-mpegURL",
        "application/x-mpegURL"
    )

    private val progressiveFormats = setOf(
        "video/mp4",
        "audio/mp4",
        "audio/ac4"
    )

    /**
     * True when the last path segment has a non-empty extension, e.g. clip.mp4 gives "mp4"; false
     * when the URI has no path segment.
     */
    private fun Uri.hasFileExtension(): Boolean =
        lastPathSegment?.let { File(it).extension.isNotEmpty() } ?: false

    // DASH
    fun checkDASH(uri: String, mimeType: String?) = uri.contains(".mpd", true) || (mimeType?.let { dashFormats.contains(it) }
            ?: false)

    // HLS
    fun checkHLS(uri: String, mimeType: String?) = uri.contains(".m3u8", true) || (mimeType?.let { hlsFormats.contains(it) }
            ?: false)

    // PROGRESSIVE / mp4
    fun checkProgressive(source: Uri, mimeType: String?) = (mimeType?.let { progressiveFormats.contains(it) || MimeTypes.isMatroska(it) }
            ?: false) || source.hasFileExtension()
}
