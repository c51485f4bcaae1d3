/*
 * Builds the server-side ad source for a Source. A Google DAI config gets an IMA server-side
 * insertion media source, whose content streams are created through the given MediaSourceCreator.
 * Any other or null config goes back to the creator's four-argument path with forSsai true, which
 * builds the plain main source.
 */
package com.drabelix.player.exoplayer

import android.content.Context
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ext.ima.ImaServerSideAdInsertionMediaSource
import com.google.android.exoplayer2.ext.ima.ImaServerSideAdInsertionUriBuilder
import com.google.android.exoplayer2.source.MediaSource
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceSsai
import com.drabelix.player.base.SourceSsaiGoogleDai

open class NativeServerAdsLoaderProvider(private val context: Context) : ServerAdsLoaderProvider {
    open fun buildNativeGoogleDai(
        player: PlayerExoPlayer,
        mediaSourceCreator: MediaSourceCreator,
        source: Source,
        ssai: SourceSsaiGoogleDai,
        mediaItem: MediaItem
    ): MediaSource {
        var mediaItem = mediaItem
        // An item whose URI already uses the ssai scheme is kept. Otherwise a DAI URI is built
        // from the config's keys and ids and set on a copy of the item.
        if (mediaItem.localConfiguration?.uri?.scheme != "ssai") {
            val imaServerSideAdUri = ImaServerSideAdInsertionUriBuilder()
                .setApiKey(ssai.apiKey)
                .setAuthToken(ssai.authToken)
                .setAssetKey(ssai.assetKey)
                .setContentSourceId(ssai.contentSourceId)
                .setVideoId(ssai.videoId)
                .build()
            mediaItem = mediaItem.buildUpon().setUri(imaServerSideAdUri).build()
        }
        // Throws when the player has no ad view provider. The loader is bound to the player's
        // ExoPlayer before the source is built.
        val adLoader = ImaServerSideAdInsertionMediaSource.AdsLoader.Builder(context, player.adViewProvider ?: throw java.lang.IllegalStateException("Ad surface required")).build()
        adLoader.setPlayer(player.exoPlayer)
        return ImaServerSideAdInsertionMediaSource.Factory(adLoader, mediaSourceCreator).createMediaSource(mediaItem)
    }

    override fun buildServerAdsSource(
        player: PlayerExoPlayer,
        mediaSourceCreator: MediaSourceCreator,
        source: Source,
        ssai: SourceSsai?,
        mediaItem: MediaItem
    ): MediaSource {
        return when (ssai) {
            is SourceSsaiGoogleDai -> {
                buildNativeGoogleDai(player, mediaSourceCreator, source, ssai, mediaItem)
            }

            else -> {
                // forSsai true makes the creator call buildMainSource, so this fallback does not
                // loop back into buildSsaiSource.
                mediaSourceCreator.createMediaSource(source, mediaItem, false, true)
            }
        }
    }
}
