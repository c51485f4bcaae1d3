/*
 * Decorates another HLS playlist parser factory: the no-argument parser it creates is wrapped in
 * MatroskaHlsPlaylistParser, while the parser built from a multivariant playlist and previous
 * media playlist comes straight from the base factory.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory
import com.google.android.exoplayer2.upstream.ParsingLoadable.Parser

class MatroskaHlsPlaylistParserFactory(
        private val base: HlsPlaylistParserFactory
): HlsPlaylistParserFactory {
    override fun createPlaylistParser(): Parser<HlsPlaylist> {
        return MatroskaHlsPlaylistParser(base.createPlaylistParser())
    }

    override fun createPlaylistParser(
            multivariantPlaylist: HlsMultivariantPlaylist, previousMediaPlaylist: HlsMediaPlaylist?
    ): Parser<HlsPlaylist> {
        // Returned unwrapped, so the Matroska wrapper is not applied on this path.
        return base.createPlaylistParser(multivariantPlaylist, previousMediaPlaylist)
    }
}
