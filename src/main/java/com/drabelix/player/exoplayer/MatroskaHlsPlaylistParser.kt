/*
 * Wraps another HLS playlist parser and post-filters its result. For a multivariant playlist, it
 * rebuilds the playlist without any video rendition or variant whose CODECS value starts with
 * "vp09."; media playlists pass through unchanged. Every other field is copied from the parsed
 * playlist, so only those two lists can shrink.
 */
package com.drabelix.player.exoplayer

import android.net.Uri

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist
import com.google.android.exoplayer2.upstream.ParsingLoadable

import java.io.InputStream

/**
 * baseParser does all reading of the stream; this class only filters what it returns.
 */
internal class MatroskaHlsPlaylistParser(
    private val baseParser: ParsingLoadable.Parser<HlsPlaylist>
) : ParsingLoadable.Parser<HlsPlaylist> {

    /**
     * Adjust the master playlist by removing the video renditions and variants with a forbidden format.
     */
    private fun adjustMasterPlaylist(original: HlsMultivariantPlaylist): HlsMultivariantPlaylist {
        val videos: MutableList<HlsMultivariantPlaylist.Rendition> = ArrayList()
        for (r in original.videos) {
            if (!isForbiddenFormat(r.format)) {
                videos.add(r)
            }
        }

        val variants: MutableList<HlsMultivariantPlaylist.Variant> = ArrayList()
        for (v in original.variants) {
            if (!isForbiddenFormat(v.format)) {
                variants.add(v)
            }
        }

        // Only the filtered variants and videos differ; audios, subtitles and all other fields are
        // reused as parsed.
        return HlsMultivariantPlaylist(
            original.baseUri, original.tags, variants, videos, original.audios,
            original.subtitles, original.closedCaptions, original.muxedAudioFormat,
            original.muxedCaptionFormats, original.hasIndependentSegments,
            original.variableDefinitions, original.sessionKeyDrmInitData
        )
    }

    private fun isForbiddenFormat(format: Format): Boolean {
        // Formats signalling vp9 in the CODECS attribute are filtered out
        return format.codecs?.startsWith("vp09.") ?: false
    }

    override fun parse(uri: Uri, inputStream: InputStream): HlsPlaylist {
        val base = baseParser.parse(uri, inputStream)
        if (base is HlsMultivariantPlaylist) {
            return adjustMasterPlaylist(base)
        }
        return base
    }
}
