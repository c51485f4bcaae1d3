/*
 * Chooses the ExoPlayer media source factory for a Source. buildMediaSourceFactory parses the
 * Source's URL and takes its declared MIME type, or infers one from the URI. It then tests DASH,
 * HLS and Smooth Streaming in that order and falls back to a progressive factory. Each private
 * builder wraps the DataSource.Factory it is given.
 */
package com.drabelix.player.exoplayer

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.hls.playlist.DefaultHlsPlaylistParserFactory
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.ManifestDash
import com.drabelix.player.base.ManifestHls
import com.drabelix.player.base.ManifestSmoothStreaming
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.Source
import com.drabelix.player.base.VideoMp4

class DefaultMediaSourceFactoryProvider : MediaSourceFactoryProvider {

    private fun buildDashMediaSourceFactory(dataSourceFactory: DataSource.Factory): DashMediaSource.Factory {
        return DashMediaSource.Factory(dataSourceFactory)
    }

    private fun buildHlsMediaSourceFactory(dataSourceFactory: DataSource.Factory): HlsMediaSource.Factory {
        // Only HLS gets extra setup. Playlists go through MatroskaHlsPlaylistParserFactory wrapped
        // around the default parser, and chunkless preparation is allowed.
        return HlsMediaSource.Factory(dataSourceFactory)
            .setExtractorFactory(HlsExtractorFactory.DEFAULT)
            .setPlaylistParserFactory(MatroskaHlsPlaylistParserFactory(DefaultHlsPlaylistParserFactory()))
            .setAllowChunklessPreparation(true)
    }

    private fun buildProgressiveMediaSourceFactory(dataSourceFactory: DataSource.Factory): ProgressiveMediaSource.Factory {
        return ProgressiveMediaSource.Factory(dataSourceFactory)
    }

    private fun buildSsMediaSourceFactory(dataSourceFactory: DataSource.Factory): SsMediaSource.Factory {
        return SsMediaSource.Factory(dataSourceFactory)
    }

    private fun detectMimeType(uri: Uri): MimeType {
        // Inference reads the URI; for example, a path ending in .m3u8 gives C.TYPE_HLS. Any
        // unrecognised type maps to MP4, so unknown URIs are treated as progressive files.
        return when (Util.inferContentType(uri)) {
            C.TYPE_HLS -> ManifestHls.mimeType
            C.TYPE_DASH -> ManifestDash.mimeType
            C.TYPE_SS -> ManifestSmoothStreaming.mimeType
            else -> VideoMp4.mimeType
        }
    }

    override fun buildMediaSourceFactory(source: Source, dataSourceFactory: DataSource.Factory): MediaSource.Factory {
        // A missing url throws here, before any MIME type is resolved or any factory is built.
        val url = source.url?.toString()?.let { Uri.parse(it) }
            ?: throw IllegalArgumentException("Missing stream URL")
        // A declared MIME type always wins and is never checked against the URL.
        val mimeType = source.mimeType ?: detectMimeType(url)

        // The first match wins, and a type matching none of the three manifest kinds is played
        // progressively.
        return when {
            ManifestDash.matches(mimeType) -> buildDashMediaSourceFactory(dataSourceFactory)
            ManifestHls.matches(mimeType) -> buildHlsMediaSourceFactory(dataSourceFactory)
            ManifestSmoothStreaming.matches(mimeType) -> buildSsMediaSourceFactory(dataSourceFactory)
            else -> buildProgressiveMediaSourceFactory(dataSourceFactory)
        }
    }

}
