/*
 * An AdsLoader that accepts listeners for ad details, skipped ads and loader start or stop, and
 * also exposes clickAd and skipAd actions.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.source.ads.AdsLoader
import com.drabelix.player.base.SourceAds
import com.drabelix.player.base.impl.AdvertisementProperty

interface BaseClientAdsLoader : AdsLoader {

	interface AdsLoaderListener {
		fun onAdDetails(sourceAds: SourceAds, infos: List<AdvertisementProperty.AdBreakInfo>)
		fun onAdSkipped(adGroupIndex: Int, adIndexInAdGroup: Int)
		fun onLoaderStart(loader: BaseClientAdsLoader)
		fun onLoaderStop(loader: BaseClientAdsLoader)
	}

	fun addAdsListener(listener: AdsLoaderListener)
	fun clickAd()
	fun removeAdsListener(listener: AdsLoaderListener)
	fun skipAd()

}
