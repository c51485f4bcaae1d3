/*
 * Builds the media source for a server-side ad Source by delegating to the MediaSourceCreator with
 * flags false and true. The player and ssai arguments are not used.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceSsai

class DefaultServerAdsLoaderProvider : ServerAdsLoaderProvider {
    override fun buildServerAdsSource(
        player: PlayerExoPlayer,
        mediaSourceCreator: MediaSourceCreator,
        source: Source,
        ssai: SourceSsai?,
        mediaItem: MediaItem
    ): MediaSource {
        return mediaSourceCreator.createMediaSource(source, mediaItem, false, true)
    }
}
