/*
 * Turns a player Source, or a MediaItem that carries one, into an ExoPlayer MediaSource tree.
 * Everything runs through the four-argument createMediaSource. It builds either the plain content
 * source or a server-side ad source, adds one single-sample source for each matching text track,
 * and merges them. It then wraps the result for client-side ads when every ad piece is available.
 * The class is itself a MediaSource.Factory and passes itself to the ad sources, so their inner
 * content comes back through createMediaSource(MediaItem).
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.PerformanceTweaks
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceAds
import com.drabelix.player.base.SourceTextTrack

class MediaSourceCreator(
    private val player: PlayerExoPlayer?,
    private val eventListener: EventListener?,
    private val adsLoaderListener: BaseClientAdsLoader.AdsLoaderListener?,
    private val dataSourceProvider: AuthorizedDataSourceProvider,
    private val mediaSourceFactoryProvider: MediaSourceFactoryProvider,
    private val drmSessionManagerProvider: DrmSessionManagerProvider,
    private val clientAdsLoaderProvider: ClientAdsLoaderProvider,
    private val serverAdsLoaderProvider: ServerAdsLoaderProvider,
    private val offlineContentProvider: OfflineContentProvider?,
    public var performanceTweaks: PerformanceTweaks
) : com.google.android.exoplayer2.source.MediaSource.Factory {
    /**
     * Falls back to the input source unchanged when ads is null or when the player, event
     * listener, ads loader, ad tag spec or ad view provider is missing.
     */
    private fun buildClientAdsSource(
        inputMediaSource: MediaSource,
        source: Source,
        ads: SourceAds?
    ): MediaSource {
        if (ads == null) {
            return inputMediaSource
        }

        val player = this.player ?: return inputMediaSource
        val eventListener = this.eventListener ?: return inputMediaSource
        val dataSourceFactory = dataSourceProvider.buildDataSourceFactory(source.authorization)
        val adsLoader = clientAdsLoaderProvider.buildClientAdsLoader(
            eventListener,
            dataSourceFactory,
            ads
        ) ?: return inputMediaSource
        adsLoaderListener?.let { adsLoader.addAdsListener(it) }
        val adTagDataSpec =
            clientAdsLoaderProvider.buildAdTagDataSpec(ads) ?: return inputMediaSource
        adsLoader.setPlayer(player.exoPlayer)
        val adViewProvider = player.adViewProvider ?: return inputMediaSource
        // Passing this as the factory means AdsMediaSource builds its content media back through
        // createMediaSource(MediaItem).
        return AdsMediaSource(
            inputMediaSource,
            adTagDataSpec,
            ads,
            this,
            adsLoader,
            adViewProvider
        )
    }

    /**
     * Walks source.drm in order and uses the first entry the provider turns into a manager.
     * Because the sequence is lazy, later entries are never built.
     */
    private fun buildMainSource(source: Source, mediaItem: MediaItem): MediaSource {
        val dataSourceFactory = dataSourceProvider.buildDataSourceFactory(source.authorization)
        val mediaSourceFactory = mediaSourceFactoryProvider.buildMediaSourceFactory(source, dataSourceFactory)
        val drmSessionManager = source.drm.asSequence().mapNotNull {
            drmSessionManagerProvider.buildDrmSessionManager(dataSourceProvider, source, it)
        }.firstOrNull()
        // With no manager, the provider-built factory keeps whatever DRM setup it already has.
        if (drmSessionManager != null) {
            mediaSourceFactory.setDrmSessionManagerProvider { item -> drmSessionManager.withOfflineKeys(item) }
        }
        return mediaSourceFactory.createMediaSource(mediaItem)
    }

    /**
     * Unlike client ads, a missing player here throws instead of falling back.
     */
    private fun buildSsaiSource(source: Source, mediaItem: MediaItem): MediaSource {
        val player = this.player ?: throw IllegalStateException("Missing player")
        return serverAdsLoaderProvider.buildServerAdsSource(player, this, source, source.ssai, mediaItem)
    }

    private fun buildSubtitleSource(
        source: Source,
        sourceTrack: SourceTextTrack,
        subtitle: MediaItem.SubtitleConfiguration
    ): MediaSource {
        // The track's own authorization wins over the source's. C.TIME_UNSET leaves the subtitle
        // duration unknown.
        return SingleSampleMediaSource.Factory(
            dataSourceProvider.buildDataSourceFactory(sourceTrack.authorization ?: source.authorization)
        ).createMediaSource(subtitle, C.TIME_UNSET)
    }

    // Plays back with the offline key set of the item, if it has one
    private fun DrmSessionManager.withOfflineKeys(mediaItem: MediaItem): DrmSessionManager {
        // Only DefaultDrmSessionManager has a mode, so other managers are returned untouched. A
        // null key set id is passed through as is.
        if (this is DefaultDrmSessionManager) {
            setMode(DefaultDrmSessionManager.MODE_PLAYBACK, mediaItem.localConfiguration?.drmConfiguration?.keySetId)
        }
        return this
    }

    /**
     * Ignores the given provider; DRM for each item comes from buildMainSource.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: com.google.android.exoplayer2.drm.DrmSessionManagerProvider): MediaSource.Factory {
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        return this
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // Uses the Source stored as the item's tag, else converts the item. forSsai is true
        // whenever ssai is set, so items coming back from an SSAI source get the plain main source
        // rather than another SSAI wrapper.
        val source = mediaItem.localConfiguration?.tag as? Source ?: MediaItemConverter.convertMediaItem(mediaItem)
        return createMediaSource(source, mediaItem, false, source.ssai != null)
    }

    fun createMediaSource(source: Source): MediaSource {
        // The request stays null when there is no offline content id, no provider, or no completed
        // download.
        val offlineRequest = source.offlineContentId?.let { offlineContentId ->
            val offlineContentProvider = offlineContentProvider
            offlineContentProvider?.getCompletedDownload(offlineContentId)
        }
        return createMediaSource(
            source,
            MediaItemConverter.convertSource(source, offlineRequest, performanceTweaks),
            false,
            false
        )
    }

    fun createMediaSource(
        source: Source,
        mediaItem: MediaItem,
        forDownload: Boolean,
        forSsai: Boolean
    ): MediaSource {
        // The main source goes in first; the forDownload branch relies on it being at index 0.
        val mediaSources = mutableListOf<MediaSource>()
        val mainSource =
            if (forSsai || source.ssai == null) buildMainSource(source, mediaItem) else buildSsaiSource(source, mediaItem)
        mediaSources.add(mainSource)

        // Keyed by the URI string, so a duplicate URI keeps the last configuration.
        val mediaItemConfigById = buildMap {
            mediaItem.localConfiguration?.subtitleConfigurations?.forEach {
                put(it.uri.toString(), it)
            }
        }
        // Null when there is no offline content id or no provider.
        val includedContentIds = source.offlineContentId?.let { offlineContentProvider?.getIncludedSubtitles(it) }

        // Without offline content every track counts as included
        source.textTracks.forEach { sourceTrack ->
            val config = mediaItemConfigById["${sourceTrack.url}"]
            // For example, with included ids ["en"], a track with id "fr" is skipped, while with
            // null every track passes.
            val included = includedContentIds?.contains(sourceTrack.id) ?: true
            if (config != null && included) {
                mediaSources.add(buildSubtitleSource(source, sourceTrack, config))
            }
        }

        // Downloads get only the main source, with no merging and no client ads.
        if (forDownload) {
            return mediaSources[0]
        }

        // Merging only happens when at least one subtitle source was added.
        val finalSource = if (mediaSources.size == 1) {
            mediaSources.first()
        } else {
            MergingMediaSource(*mediaSources.toTypedArray())
        }

        return buildClientAdsSource(finalSource, source, source.ads)
    }

    override fun getSupportedTypes(): IntArray {
        return supportedTypes
    }

    private val supportedTypes: IntArray = intArrayOf(
        C.TYPE_DASH,
        C.TYPE_HLS,
        C.TYPE_SS,
        C.TYPE_OTHER
    )
}
