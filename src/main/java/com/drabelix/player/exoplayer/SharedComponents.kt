/*
 * Gathers a player's dependencies behind one interface: context and looper, plain and cached data
 * source factories, download storage, renderers, formats, DRM, client and server ads,
 * notifications, serialization, chapters, thumbnails and the bandwidth meter. It adds two calls:
 * buildIsolatedComponents, which returns a PlayerComponents, and destroy. The interface itself
 * holds no state.
 */
package com.drabelix.player.exoplayer

import android.content.Context
import android.os.Looper
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.offline.DownloaderFactory
import com.drabelix.player.base.PerformanceTweaks
import com.drabelix.player.base.PlayerNotificationBuilder
import com.drabelix.player.base.SourceSerializer
import com.drabelix.player.base.SupportedFormats
import com.drabelix.player.base.TimeProvider
import com.drabelix.player.base.impl.ChaptersPropertyProvider
import com.drabelix.player.base.impl.ServerAdsManagerProvider
import com.drabelix.player.base.impl.ThumbnailPropertyProvider

interface SharedComponents {

    val context: Context

    val looper: Looper

    val dataSourceFactory: AuthorizedDataSourceProvider

    val downloadsDatabaseProvider: DatabaseProvider

    val cacheDataSourceFactory: AuthorizedDataSourceProvider

    val renderersFactory: RenderersFactory

    val supportedFormats: SupportedFormats

    val mainSourceProvider: MediaSourceFactoryProvider

    val timeProvider: TimeProvider

    val drmProvider: DrmSessionManagerProvider

    val backgroundNotification: PlayerNotificationBuilder

    val clientAdsLoaderProvider: ClientAdsLoaderProvider

    val serverAdsLoaderProvider: ServerAdsLoaderProvider

    val serverAdsManagerProvider: ServerAdsManagerProvider

    val downloaderFactory: DownloaderFactory

    val serializer: SourceSerializer

    val performanceTweaks: PerformanceTweaks

    val chaptersProvider: ChaptersPropertyProvider

    val thumbnailProvider: ThumbnailPropertyProvider

    /**
     * Typed as BaseBandwidthMeter, which exposes abrStrategy and onLoad; ResetableBandwidthMeter
     * is one implementation.
     */
    val bandwidthMeter: BaseBandwidthMeter

    fun buildIsolatedComponents(): PlayerComponents

    fun destroy()

}
