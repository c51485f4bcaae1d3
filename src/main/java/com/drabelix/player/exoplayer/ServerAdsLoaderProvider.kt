/*
 * Contract for turning a source and its optional server-side ad insertion settings into a
 * MediaSource, given the player and a MediaSourceCreator.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceSsai

interface ServerAdsLoaderProvider {

    fun buildServerAdsSource(
        player: PlayerExoPlayer,
        mediaSourceCreator: MediaSourceCreator,
        source: Source,
        ssai: SourceSsai?,
        mediaItem: MediaItem
    ): MediaSource

}
