/*
 * Wraps an IMA ExoPlayer ads loader so that each loader call passes straight through, while the
 * adapter listens in between and builds ad break details for its own listeners. Ad playback states
 * arrive through the inner ComponentListener, and loaded linear IMA ads arrive through onAdEvent,
 * which ProxyEventListener forwards to. Each arrival rebuilds the whole list of ad breaks from the
 * latest state and the IMA ads seen so far. Details are sent only while start has set a source,
 * and both start and stop reset the state, the IMA ad list and the source.
 */
package com.drabelix.player.exoplayer

import android.net.Uri
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.AdsLoader.EventListener
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.AdBreak
import com.drabelix.player.base.SourceImaAds
import com.drabelix.player.base.SourceTimelineEventType
import com.drabelix.player.base.TimelineEvent
import com.drabelix.player.base.TimelineEventPlayed
import com.drabelix.player.base.impl.AdvertisementProperty
import java.io.IOException
import java.net.URI
import kotlin.math.abs
import kotlin.math.max

class ImaClientAdsLoaderAdapter(private val adsLoader: ImaAdsLoader) : BaseClientAdsLoader {
    private val componentListener = ComponentListener()
    private val baseLoaderListeners = mutableListOf<BaseClientAdsLoader.AdsLoaderListener>()
    /**
     * The caller's listener from start. stop sets it to null, so events from the wrapped loader
     * after stop are dropped instead of forwarded.
     */
    private var eventListener: EventListener? = null
    /**
     * Kept next to the loader's own player reference so that reportAdDetails can read the current
     * position. It is null after release.
     */
    private var player: Player? = null
    /**
     * The latest state from the wrapped loader. It is reset to NONE on start and stop, so a new
     * source begins with no ad groups.
     */
    private var adPlaybackState = AdPlaybackState.NONE
    private var sourceAds: SourceImaAds? = null
    /**
     * Linear ads from LOADED IMA events, in arrival order. findImaAd returns the first one that
     * fits.
     */
    private val imaAds = mutableListOf<Ad>()
    private val reportedSet = mutableSetOf<Pair<Int, Int>>()
    private val skippedSet = mutableSetOf<Pair<Int, Int>>()

    /**
     * Offsets are in milliseconds. A finite expected offset matches within 500 ms, so 30000
     * matches 30400 but not 30600. An infinite (postroll) offset matches only another infinite
     * one, and NaN matches nothing.
     */
    private fun adBreakOffsetMatches(expected: Double, actual: Double): Boolean {
        return when {
            expected.isInfinite() || expected.isNaN() -> expected.isInfinite() && actual.isInfinite()
            else -> abs(expected - actual) < GROUP_OFFSET_TOLERANCE
        }
    }

    /**
     * IMA gives the pod offset in seconds, with a negative value for a postroll, and a 1-based
     * position. Both are converted to player milliseconds and a 0-based index before comparing, so
     * an IMA offset of -1 matches a group at C.TIME_END_OF_SOURCE.
     */
    private fun findImaAd(adBreakOffset: Double, adIndex: Int): Ad? {
        return imaAds.find { ad ->
            val playerTimeOffset = ad.adPodInfo.timeOffset.toPlayerTime()
            val playerTimePosition = ad.adPodInfo.adPosition - 1
            adBreakOffsetMatches(playerTimeOffset, adBreakOffset) && playerTimePosition == adIndex
        }
    }

    /**
     * Stores the state before rebuilding the details, because reportAdDetails reads the field
     * rather than taking the state as a parameter.
     */
    private fun onAdPlaybackState(adPlaybackState: AdPlaybackState) {
        this.adPlaybackState = adPlaybackState
        reportAdDetails()
    }

    /**
     * Does nothing until start has resolved a source. Otherwise it sends every listener one
     * AdBreakInfo per ad group, built from the stored state and matched IMA ads.
     */
    private fun reportAdDetails() {
        val sourceAds = sourceAds ?: return
        // Player position is already in milliseconds
        val currentTime = player?.currentPosition?.toDouble() ?: 0.0
        val adBreakInfos = ArrayList<AdvertisementProperty.AdBreakInfo>()
        for (adGroupIndex in 0 until adPlaybackState.adGroupCount) {
            var eventPlayed = TimelineEventPlayed.PLAYED
            val adGroup = adPlaybackState.getAdGroup(adGroupIndex)
            val adGroupOffset = adGroup.timeUs.toPlayerTime()
            // A negative count means the group's size is not known yet. The break counts as
            // unplayed and not skippable, and the ad loop below runs zero times.
            var allSkippable = if (adGroup.count < 0) {
                eventPlayed = TimelineEventPlayed.UNPLAYED
                false
            } else {
                true
            }

            val ads = ArrayList<com.drabelix.player.base.Ad>()
            for (adIndex in 0 until adGroup.count) {
                val imaAd = findImaAd(adGroupOffset, adIndex)
                val exoPlayerDuration = adGroup.durationsUs[adIndex]
                // Later ads overwrite earlier ones, so the last unavailable, available or skipped
                // ad decides. States [SKIPPED, AVAILABLE] give UNPLAYED, and [AVAILABLE, SKIPPED]
                // give SKIPPED. Played or error ads leave the value unchanged.
                when (adGroup.states[adIndex]) {
                    AdPlaybackState.AD_STATE_UNAVAILABLE,
                    AdPlaybackState.AD_STATE_AVAILABLE -> eventPlayed = TimelineEventPlayed.UNPLAYED
                    AdPlaybackState.AD_STATE_SKIPPED -> eventPlayed = TimelineEventPlayed.SKIPPED
                    else -> {
                        // no-op
                    }
                }
                val ad = com.drabelix.player.base.Ad.Builder().apply {
                    adBreakIndex = adGroupIndex
                    adPosition = adIndex
                    embeddedUi = true
                    // The player's duration in microseconds is preferred when it is positive.
                    // C.TIME_UNSET is negative, so it falls back to the IMA duration in seconds,
                    // and to 0 if there is no IMA ad.
                    duration = if (exoPlayerDuration > 0) {
                        exoPlayerDuration.toPlayerTime()
                    } else if (imaAd != null) {
                        imaAd.duration.toPlayerTime()
                    } else {
                        0.0
                    }
                    // An ad without a matched IMA ad leaves title, skip offset and allSkippable
                    // unchanged.
                    imaAd?.let { imaAd ->
                        title = imaAd.title
                        description = imaAd.description
                        if (imaAd.isSkippable && imaAd.skipTimeOffset >= 0) {
                            val skipOffset = imaAd.skipTimeOffset.toPlayerTime()
                            this.skipOffset = skipOffset
                            // Both values are in milliseconds. With a skip offset of 5 s, a
                            // position of 3000 makes the break not skippable yet.
                            if (currentTime < skipOffset) {
                                allSkippable = false
                            }
                        } else {
                            allSkippable = false
                        }
                        clickLink = imaAd.surveyUrl?.let { URI(it) }
                    }
                }.build()
                ads.add(ad)
            }

            // A break is flagged if its deciding ad state was skipped or if every matched ad is
            // past its skip offset.
            val skippedOrSkippable = eventPlayed == TimelineEventPlayed.SKIPPED || allSkippable
            val adBreak = AdBreak.Builder().apply {
                adBreakIndex = adGroupIndex
                adBreakOffset = adGroupOffset
                // Clamps an unknown count of -1 to 0 ads.
                totalAds = max(0, adGroup.count)
            }.build()
            val timelineEvent = TimelineEvent.Builder().apply {
                type = SourceTimelineEventType.ADVERTISEMENT
                start = adGroupOffset
                end = adGroupOffset
                played = eventPlayed
            }.build()
            val adBreakInfo = AdvertisementProperty.AdBreakInfo(timelineEvent, adGroupOffset, adBreak, ads, skippedOrSkippable)
            adBreakInfos.add(adBreakInfo)
        }

        baseLoaderListeners.forEach { listener ->
            listener.onAdDetails(sourceAds, adBreakInfos)
        }
    }

    /**
     * Converts IMA seconds to milliseconds, and maps the negative postroll offset to infinity so
     * it lines up with the Long version.
     */
    private fun Double.toPlayerTime(): Double {
        return if (this < 0) Double.POSITIVE_INFINITY else this * 1000
    }

    /**
     * Converts player microseconds to milliseconds. An unset time becomes 0, and end of source
     * becomes infinity so that postroll groups compare equal.
     */
    private fun Long.toPlayerTime(): Double {
        return when (this) {
            C.TIME_UNSET -> 0.0
            C.TIME_END_OF_SOURCE -> Double.POSITIVE_INFINITY
            else -> Util.usToMs(this).toDouble()
        }
    }

    override fun addAdsListener(listener: BaseClientAdsLoader.AdsLoaderListener) {
        baseLoaderListeners.add(listener)
    }

    override fun clickAd() {
        // no-op
    }

    /**
     * Delegates first, then re-reports so listeners see the details after the loader has handled
     * the prepared ad.
     */
    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {
        adsLoader.handlePrepareComplete(adsMediaSource, adGroupIndex, adIndexInAdGroup)
        reportAdDetails()
    }

    override fun handlePrepareError(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int, exception: IOException) {
        adsLoader.handlePrepareError(adsMediaSource, adGroupIndex, adIndexInAdGroup, exception)
        reportAdDetails()
    }

    /**
     * Only linear ads are kept. Each one triggers a fresh report, so the title and skip data fill
     * in once the ad is loaded.
     */
    fun onAdEvent(event: AdEvent) {
        val ad = event.ad
        if (event.type == AdEvent.AdEventType.LOADED && ad != null && ad.isLinear) {
            imaAds.add(ad)
            reportAdDetails()
        }
    }

    override fun release() {
        this.player = null
        adsLoader.release()
    }

    override fun removeAdsListener(listener: BaseClientAdsLoader.AdsLoaderListener) {
        baseLoaderListeners.remove(listener)
    }

    /**
     * Sets both references, so the position read for skip checks comes from the same player the
     * loader drives.
     */
    override fun setPlayer(player: Player?) {
        this.player = player
        adsLoader.player = player
    }

    override fun setSupportedContentTypes(vararg contentTypes: Int) {
        adsLoader.setSupportedContentTypes(*contentTypes)
    }

    override fun skipAd() {
        adsLoader.skipAd()
    }

    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: EventListener
    ) {
        this.eventListener = eventListener
        baseLoaderListeners.forEach { it.onLoaderStart(this) }
        // The source is set before adsLoader.start(), so a state that the IMA loader reports
        // during that call is kept and reported.
        sourceAds = when (adsId) {
            is SourceImaAds -> adsId
            is Uri -> SourceImaAds.Builder().apply {
                url = adsId.toURI()
            }.build()
            else -> null
        }
        adPlaybackState = AdPlaybackState.NONE
        imaAds.clear()
        reportedSet.clear()
        // componentListener is passed in place of the caller's listener, so every playback state
        // goes through this adapter before being forwarded.
        adsLoader.start(adsMediaSource, adTagDataSpec, adsId, adViewProvider, componentListener)
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: EventListener) {
        adsLoader.stop(adsMediaSource, eventListener)
        baseLoaderListeners.forEach { it.onLoaderStop(this) }
        this.eventListener = null
        sourceAds = null
        adPlaybackState = AdPlaybackState.NONE
        imaAds.clear()
        reportedSet.clear()
    }

    private inner class ComponentListener : EventListener {
        override fun onAdClicked() {
            eventListener?.onAdClicked()
        }

        override fun onAdLoadError(error: AdsMediaSource.AdLoadException, dataSpec: DataSpec) {
            eventListener?.onAdLoadError(error, dataSpec)
        }

        /**
         * Records and reports the state first, then forwards it to the caller's listener if one is
         * set.
         */
        override fun onAdPlaybackState(adPlaybackState: AdPlaybackState) {
            this@ImaClientAdsLoaderAdapter.onAdPlaybackState(adPlaybackState)
            eventListener?.onAdPlaybackState(adPlaybackState)
        }

        override fun onAdTapped() {
            eventListener?.onAdTapped()
        }
    }

    /**
     * Lets an IMA ad event listener exist before its adapter. adapter can be assigned later, and
     * events that arrive while it is null are dropped.
     */
    class ProxyEventListener: AdEvent.AdEventListener {
        var adapter: ImaClientAdsLoaderAdapter? = null

        override fun onAdEvent(event: AdEvent) {
            adapter?.onAdEvent(event)
        }
    }

    companion object {
        /**
         * In milliseconds, the unit that adBreakOffsetMatches compares in.
         */
        private const val GROUP_OFFSET_TOLERANCE = 500.0
    }
}
