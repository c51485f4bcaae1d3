package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.SourceAds

// Common contract for providers of CSAI ad loaders.
interface ClientAdsLoaderProvider {
    // Builds a DataSpec used to fetch the ad tag described by the SourceAds object.
    fun buildAdTagDataSpec(sourceAds : SourceAds) : DataSpec?

    // Builds a ClientAdsLoader for playing client-side ads as described by the SourceAds object.
    fun buildClientAdsLoader(listener : EventListener, dataSourceFactory : DataSource.Factory, sourceAds : SourceAds) : BaseClientAdsLoader?
}
