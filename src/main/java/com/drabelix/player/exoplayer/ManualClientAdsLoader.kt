/*
 * Supplies ExoPlayer client-side ads from a fixed set of ad breaks instead of loading an ad tag.
 * start builds an AdPlaybackState from the breaks, attaches the player listener and a click
 * handler, and begins a repeating 250 ms timer. Each timer tick and each player event runs
 * onInvalidated. That method compares whether an ad is playing now with the previous check: it
 * skips earlier groups when an ad starts and marks the current group played when an ad ends. Every
 * state change goes through setAdPlaybackState, which holds an update as pending until an event
 * listener is present. The player listener is attached only if setPlayer was called before start;
 * stop removes the listeners and cancels the timer.
 */
package com.drabelix.player.exoplayer

import android.net.Uri
import android.view.View
import android.view.ViewGroup

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.SourceSimpleAdBreak
import com.drabelix.player.base.SourceSimpleAdPosition
import com.drabelix.player.base.SourceSimpleAds
import com.drabelix.player.base.TimeProvider

import java.io.IOException

/**
 * adBundle is both the source of the ad breaks and the adsId of the built AdPlaybackState;
 * timeProvider schedules the polling runnable.
 */
internal class ManualClientAdsLoader(
    private val adBundle: SourceSimpleAds,
    private val timeProvider: TimeProvider,
) : BaseClientAdsLoader {
    /**
     * Value of isPlayingAd at the previous onInvalidated call; only a change between it and the
     * current value alters the state.
     */
    private var wasPlayingAd = false
    private var adsView: ViewGroup? = null
    private var eventListener: AdsLoader.EventListener? = null
    /**
     * True while the current adPlaybackState has not yet been delivered to an event listener, so
     * it is sent later even if unchanged.
     */
    private var pendingState = false
    private var adsPlayer: Player? = null
    private val componentListener = ComponentListener()

    /**
     * Scratch objects reused for timeline reads, so polling does not allocate a new one each tick.
     */
    private val window = Timeline.Window()
    /**
     * Kept as a single instance so that cancel in stop removes the same runnable that delay
     * scheduled.
     */
    private val timerRunnable = Runnable { this.onTimer() }

    private val baseLoaderListeners = ArrayList<BaseClientAdsLoader.AdsLoaderListener>()
    private var adPlaybackState = AdPlaybackState.NONE

    override fun setSupportedContentTypes(vararg contentTypes: Int) {
        /* don't care */
    }

    override fun setPlayer(player: Player?) {
        adsPlayer = player
    }

    override fun release() {
        setAdPlaybackState(AdPlaybackState.NONE)
    }

    override fun start(
        adsMediaSource: AdsMediaSource,
        adTagDataSpec: DataSpec,
        adsId: Any,
        adViewProvider: AdViewProvider,
        eventListener: AdsLoader.EventListener,
    ) {
        // Forces the first setAdPlaybackState below to deliver the state even if it equals the
        // current one.
        pendingState = true
        this.eventListener = eventListener

        adsView = adViewProvider.adViewGroup

        adsPlayer?.addListener(componentListener)
        adsView?.setOnClickListener(componentListener)

        /*
            start a timer loop at 4 Hz to check for position updates
         */
        timeProvider.delay(TIMER_INTERVAL, timerRunnable)

        // adBundle itself is passed as the adsId.
        val adPlaybackState = buildInitialAdPlaybackState(adBundle, adBundle.adBreaks)
        setAdPlaybackState(adPlaybackState)

        baseLoaderListeners.forEach {
            it.onLoaderStart(this)
        }
    }

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {
        /* don't care */
    }

    override fun handlePrepareError(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int, exception: IOException) {
        // Marks only the failed ad as a load error; the other ads in the group keep their state.
        setAdPlaybackState(adPlaybackState.withAdLoadError(adGroupIndex, adIndexInAdGroup))
    }

    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
        baseLoaderListeners.forEach {
            it.onLoaderStop(this)
        }

        adsPlayer?.removeListener(componentListener)
        adsView?.apply {
            setOnClickListener(null)
            isClickable = false
            isFocusable = false
        }

        timeProvider.cancel(timerRunnable)
        this.eventListener = null
        adsView = null
    }

    override fun clickAd() {
        eventListener?.onAdClicked()
    }

    override fun skipAd() {
        val playingAd = adsPlayer?.isPlayingAd ?: false
        val contentPositionMs = adsPlayer?.contentPosition ?: C.TIME_UNSET
        // Duration of the first period, or C.TIME_UNSET when there is no player or the timeline is
        // empty.
        val periodDurationUs = adsPlayer?.currentTimeline?.takeUnless { it.isEmpty }?.getPeriod(0, timelinePeriod)?.durationUs ?: C.TIME_UNSET
        val playerAdGroupIndex = adsPlayer?.currentAdGroupIndex ?: C.INDEX_UNSET
        // Ad group the state associates with the current content position, or a negative index
        // when there is none.
        val adGroupIndex = adPlaybackState.getAdGroupIndexForPositionUs(Util.msToUs(contentPositionMs), periodDurationUs)

        // Skips only when the player is inside an ad of that same group; a mismatch between player
        // and state changes nothing.
        if (playingAd && adGroupIndex >= 0 && playerAdGroupIndex == adGroupIndex) {
            setAdPlaybackState(adPlaybackState.withSkippedAdGroup(adGroupIndex))
        }
    }

    override fun addAdsListener(listener: BaseClientAdsLoader.AdsLoaderListener) {
        baseLoaderListeners += listener
    }

    override fun removeAdsListener(listener: BaseClientAdsLoader.AdsLoaderListener) {
        baseLoaderListeners -= listener
    }

    private fun onInvalidated() {
        val playingAd = adsPlayer?.isPlayingAd ?: false
        val contentPositionMs = adsPlayer?.contentPosition ?: C.TIME_UNSET
        val periodDurationUs = adsPlayer?.currentTimeline?.takeUnless { it.isEmpty }?.getPeriod(0, timelinePeriod)?.durationUs ?: C.TIME_UNSET
        val adGroupIndex = adPlaybackState.getAdGroupIndexForPositionUs(Util.msToUs(contentPositionMs), periodDurationUs)

        val wasPlaying = wasPlayingAd
        wasPlayingAd = playingAd

        var updatedState = adPlaybackState

        if (playingAd && !wasPlaying) {
            /* ad playback started: skip earlier groups that still have unplayed ads */
            adsView?.setOnClickListener(componentListener)
            // Every group before the one now playing is considered.
            for (j in 0 until adGroupIndex) {
                if (updatedState.getAdGroup(j).hasUnplayedAds()) {
                    updatedState = updatedState.withSkippedAdGroup(j)
                }
            }
        } else if (!playingAd && wasPlaying) {
            /* ad playback ended: mark the current group as played */
            adsView?.apply {
                setOnClickListener(null)
                isClickable = false
                isFocusable = false
            }

            // Bounds check needed because the lookup may return a negative index.
            if (adGroupIndex >= 0 && adGroupIndex < updatedState.adGroupCount) {
                // A group of 3 ads gets ads 0, 1 and 2 marked played.
                for (k in 0 until updatedState.getAdGroup(adGroupIndex).count) {
                    updatedState = updatedState.withPlayedAd(adGroupIndex, k)
                }
            }
        } else {
            // No transition happened, so nothing is sent.
            return
        }

        setAdPlaybackState(updatedState)
    }

    private fun setAdPlaybackState(value: AdPlaybackState) {
        val eventListener = eventListener
        // An unchanged state is resent only when it is still pending; a changed state is sent at
        // once if a listener exists, otherwise it is kept pending.
        if (adPlaybackState != value) {
            adPlaybackState = value
            if (eventListener == null) {
                pendingState = true
            } else {
                pendingState = false
                eventListener.onAdPlaybackState(value)
            }
        } else if (pendingState) {
            if (eventListener == null) {
                // do nothing
            } else {
                pendingState = false
                eventListener.onAdPlaybackState(value)
            }
        }
    }

    private fun onTimer() {
        onInvalidated()
        // Rescheduling after each run keeps the loop going until stop cancels it.
        timeProvider.delay(TIMER_INTERVAL, timerRunnable)
    }

    private val timelinePeriod = Timeline.Period()

    private inner class ComponentListener : Player.Listener, View.OnClickListener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            onInvalidated()
        }

        override fun onPositionDiscontinuity(reason: Int) {
            onInvalidated()
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // Clearing the media items leaves an empty timeline, which has no window to read.
            if (timeline.isEmpty) return
            // Content duration comes from the first window and is applied only when known.
            val windowDurationUs = timeline.getWindow(0, window).durationUs
            if (windowDurationUs != C.TIME_UNSET) {
                setAdPlaybackState(adPlaybackState.withContentDurationUs(windowDurationUs))
            }
        }

        override fun onClick(v: View?) {
            // Taps on the ad view report onAdTapped, while clickAd reports onAdClicked.
            eventListener?.onAdTapped()
        }
    }

    companion object {
        /**
         * 250 ms, which gives the 4 Hz poll rate.
         */
        private const val TIMER_INTERVAL = 250L

        private fun getTimestampUs(adBreak: SourceSimpleAdBreak): Long {
            // Pre-roll maps to 0, mid-roll position is multiplied by 1000 (a position of 15 gives
            // 15000 µs), and post-roll maps to C.TIME_END_OF_SOURCE.
            return when (val position = adBreak.position) {
                is SourceSimpleAdPosition.PreRoll -> 0
                is SourceSimpleAdPosition.MidRoll -> position.position.toLong() * 1000L
                is SourceSimpleAdPosition.PostRoll -> C.TIME_END_OF_SOURCE
            }
        }

        fun buildInitialAdPlaybackState(adsId: Any, adBreaks: List<SourceSimpleAdBreak>): AdPlaybackState {
            val adGroupTimesUs = adBreaks.map {
                getTimestampUs(it)
            }.toLongArray()

            // Group indices follow the order of adBreaks, so index i in the loop below matches
            // break i.
            var adPlaybackState = AdPlaybackState(adsId, *adGroupTimesUs)
            adBreaks.forEachIndexed { index, adBreak ->
                adPlaybackState = adPlaybackState.withAdCount(index, adBreak.ads.size)
                adBreak.ads.forEachIndexed { adIndex, ad ->
                    adPlaybackState = adPlaybackState.withAvailableAdUri(index, adIndex, Uri.parse(ad.url.toString()))
                }
            }

            return adPlaybackState
        }
    }
}
