/*
 * Connects an ExoPlayer AdsMediaSource to the Vaster AdsManager, which fetches VAST ads from the
 * ad tag URI and drives a single ad group at index 0 placed at time 0. start inflates an overlay
 * into the ad view group, attaches the inner listener to the player and asks the manager to load
 * ads. The manager then calls back into that listener to pause content, publish ad URIs and
 * counts, update the overlay and finally resume content. Every change to the ad layout goes
 * through the adsPlaybackState setter, which forwards it to ExoPlayer's event listener. setPlayer
 * must be called before start, because start only picks up the player stored at that moment.
 */
package com.drabelix.player.exoplayer

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ads.AdPlaybackState
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource.AdLoadException
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.DataSpec
import com.drabelix.player.exoplayer.databinding.Player24iVasterAdsBinding
import java.io.IOException
import java.net.URL
import java.util.Locale
import kotlin.math.max
import nl.telmelia.vaster.library.AdsManager
import nl.telmelia.vaster.library.AdsManagerConfig
import nl.telmelia.vaster.library.AdsPlayerInterface
import nl.telmelia.vaster.library.MainContentPlayerInterface
import nl.telmelia.vaster.library.PlayerProgressState
import nl.telmelia.vaster.library.PlayerState
import nl.telmelia.vaster.library.VastErrorType

/**
 * The config is passed unchanged to the AdsManager. Host code drives this loader through the
 * BaseClientAdsLoader methods, and the AdsManager drives it through ComponentListener.
 */
class VasterClientAdsLoader(private val config: AdsManagerConfig) : BaseClientAdsLoader {
    companion object {
        /**
         * Converts through the URL's string form. Glide icon loading and withAvailableAdUri both
         * take this Uri.
         */
        fun URL.toUri(): Uri = Uri.parse(this.toString())
    }

    /**
     * Each listener here is told onLoaderStart in start and onLoaderStop in stop and release. Only
     * release empties the list.
     */
    private val listeners = ArrayList<BaseClientAdsLoader.AdsLoaderListener>()

    /**
     * The setter ignores values equal to the current one, so ExoPlayer only hears about real
     * changes. resumeMainContent works around this when it needs to push an unchanged state.
     */
    private var adsPlaybackState: AdPlaybackState = AdPlaybackState.NONE
        set(value) {
            if (field == value) return
            field = value
            logger.d("Vaster: $value")
            adsLoaderListener?.onAdPlaybackState(value)
        }
    /**
     * Becomes true once provideAdProgressState sees the player inside an ad, and is reset by
     * pauseMainContent. It lets progress report ENDED after the player has left the ad, and it
     * gates the played-ad marking in onPositionDiscontinuity.
     */
    private var wasPlayingAd: Boolean = false

    /**
     * Stored by setPlayer and only copied into activeAdPlayer by start.
     */
    private var nextAdPlayer: Player? = null
    private var activeAdPlayer: Player? = null

    private var adsLoaderListener: AdsLoader.EventListener? = null
    private var adViewGroup: ViewGroup? = null
    private var adBinding: Player24iVasterAdsBinding? = null

    private var adsCount: Int = 0
    /**
     * -1 means no ad URI has been published in the current break. playAd raises it by one for each
     * ad.
     */
    private var adIndex: Int = -1

    private var adDataSpec: DataSpec? = null

    /**
     * The duration of the last ad seen playing, reported as both position and duration once the ad
     * has finished.
     */
    private var lastAdDuration: Long = 0

    private val componentListener = ComponentListener()
    /**
     * componentListener is declared above this line, so it is already initialised when it is
     * passed here as both the content-player and the ads-player interface.
     */
    private val adsManager = AdsManager(componentListener, componentListener, config)


    override fun addAdsListener(listener: BaseClientAdsLoader.AdsLoaderListener) {
        listeners.add(listener)
    }

    override fun clickAd() {
        adsManager.adClicked()
    }

    override fun handlePrepareComplete(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int) {
    }

    /**
     * A media preparation failure is reported to the manager as a general linear-ad error.
     */
    override fun handlePrepareError(adsMediaSource: AdsMediaSource, adGroupIndex: Int, adIndexInAdGroup: Int, exception: IOException) {
        adsManager.adPlayFailed(exception.message, VastErrorType.LINEAR_ADS_GENERAL_ERROR)
    }

    /**
     * Detaches from the player, notifies and then drops every listener, and cancels any ads in
     * progress.
     */
    override fun release() {
        activeAdPlayer?.removeListener(componentListener)
        activeAdPlayer = null
        adViewGroup = null
        adsLoaderListener = null
        nextAdPlayer = null
        for (listener in listeners) {
            listener.onLoaderStop(this)
        }
        listeners.clear()
        adsManager.cancelAds()
    }

    override fun removeAdsListener(listener: BaseClientAdsLoader.AdsLoaderListener) {
        listeners.remove(listener)
    }

    override fun setPlayer(player: Player?) {
        nextAdPlayer = player
    }

    override fun setSupportedContentTypes(vararg contentTypes: Int) {
    }

    /**
     * Marks the current ad of group 0 as skipped in ExoPlayer's state before telling the manager.
     */
    override fun skipAd() {
        adsPlaybackState = adsPlaybackState.withSkippedAd(0, adIndex)
        adsManager.adSkipped()
    }

    override fun start(adsMediaSource: AdsMediaSource, adTagDataSpec: DataSpec, adsId: Any, adViewProvider: AdViewProvider, eventListener: AdsLoader.EventListener) {
        adDataSpec = adTagDataSpec
        adsLoaderListener = eventListener
        // Replays a state built before an earlier stop, so the new event listener starts from the
        // same ad layout.
        if (adsPlaybackState != AdPlaybackState.NONE) {
            eventListener.onAdPlaybackState(adsPlaybackState)
        }
        for (listener in listeners) {
            listener.onLoaderStart(this)
        }
        // apply returns nextAdPlayer itself, so activeAdPlayer is that same player, now with the
        // listener attached, or null.
        activeAdPlayer = nextAdPlayer.apply { this?.addListener(componentListener) }
        adViewGroup = adViewProvider.adViewGroup
        // Inflated with attachToParent true, so the overlay is already added to the ad view group.
        // Without a view group there is no binding, and every overlay callback becomes a no-op.
        adBinding = adViewGroup?.let { vp ->
            Player24iVasterAdsBinding.inflate(LayoutInflater.from(vp.context), vp, true)
        }?.apply {
            // Stays hidden until the manager calls showAdsPlayer.
            root.visibility = GONE
            // The overlay skip button only informs the manager. Unlike skipAd, it leaves
            // adsPlaybackState unchanged.
            adSkip.setOnClickListener {
                adsManager.adSkipped()
            }
            adIcon.setOnClickListener {
                adsManager.adIconClicked()
            }
            adMore.setOnClickListener {
                adsManager.adClicked()
            }
        }
        // The ad tag URI must form a valid java.net.URL, otherwise the URL constructor throws
        // here.
        adsManager.loadAds(URL(adTagDataSpec.uri.toString()))
    }

    /**
     * Removes the overlay and drops the event listener. adsPlaybackState is kept, so a later start
     * replays it.
     */
    override fun stop(adsMediaSource: AdsMediaSource, eventListener: AdsLoader.EventListener) {
        activeAdPlayer?.removeListener(componentListener)
        activeAdPlayer = null
        adBinding?.let {
            adViewGroup?.removeView(it.root)
        }
        adDataSpec = null
        adBinding = null
        adsLoaderListener = null
        for (listener in listeners) {
            listener.onLoaderStop(this)
        }
        adsManager.cancelAds()
    }

    @Suppress("PrivatePropertyName")
    private inner class ComponentListener : MainContentPlayerInterface, AdsPlayerInterface, Player.Listener {
        override fun debugInfo(title: String, detail: String) {
            logger.d("Vaster: $title $detail")
        }

        override fun displayAdInfo(adsCount: Int, currentAd: Int, adCountdown: Int, skipCountdown: Int) {
            val binding = adBinding ?: return
            val res = binding.root.context.resources

            val countDown = res.getString(R.string.player24i_ad_count)
            // Splits adCountdown into minutes and seconds for the format string. For example, 75
            // gives 1 and 15.
            binding.adProgress.text = String.format(Locale.getDefault(), countDown, currentAd, adsCount, adCountdown / 60, adCountdown % 60)

            binding.adSkip.text = if (skipCountdown > 0) {
                val skipInText = res.getString(R.string.player24i_ad_skippable)
                String.format(Locale.getDefault(), skipInText, skipCountdown)
            } else {
                res.getString(R.string.player24i_ad_skip)
            }

            var updateState = adsPlaybackState
            // Only changes the group's ad count when the manager reports a different total.
            if (this@VasterClientAdsLoader.adsCount != adsCount) {
                this@VasterClientAdsLoader.adsCount = adsCount
                updateState = updateState.withAdCount(0, adsCount)
            }
            adsPlaybackState = updateState
        }

        override fun hideAdsPlayer() {
            logger.d("Vaster: hideAdsPlayer()")
            adBinding?.root?.visibility = GONE
        }

        override fun hideIcon() {
            adBinding?.adIcon?.visibility = GONE
        }

        override fun hideSkipButton() {
            logger.d("Vaster: hideSkipButton()")
            adBinding?.adSkip?.visibility = GONE
        }

        /**
         * Does nothing while no overlay exists.
         */
        override fun loadIconFromUrl(url: URL) {
            val binding = adBinding ?: return
            Glide.with(binding.adIcon)
                .asDrawable()
                .load(url.toUri())
                .into(binding.adIcon)
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            val stateString = when (playbackState) {
                Player.STATE_IDLE -> "idle"
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_READY -> "ready"
                Player.STATE_ENDED -> "ended"
                else -> "???"
            }
            logger.d("Vaster: onPlayerStateChanged($playWhenReady, $stateString, ${activeAdPlayer?.isPlayingAd ?: false})")
        }

        /**
         * Builds text such as "PositionInfo(5000, ad[0,1=>0])". The bracket part appears only
         * while the position is inside an ad group.
         */
        private fun format(position: Player.PositionInfo): String {
            return StringBuilder()
                .append("PositionInfo(").append(position.positionMs)
                .apply {
                    if (position.adGroupIndex != C.INDEX_UNSET) {
                        append(", ad[").append(position.adGroupIndex).append(",").append(position.adIndexInAdGroup).append("=>").append(position.contentPositionMs).append("]")
                    }
                }.append(")").toString()
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            logger.d("Vaster: onPositionDiscontinuity(${format(oldPosition)}, ${format(newPosition)})")
            // An automatic transition from group 0 back to content means the ad that was playing
            // finished. That ad is the old position's adIndexInAdGroup, and it is recorded as
            // played.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION && wasPlayingAd && oldPosition.adGroupIndex == 0 && newPosition.adGroupIndex == C.INDEX_UNSET) {
                adsPlaybackState = adsPlaybackState.withPlayedAd(0, oldPosition.adIndexInAdGroup)
            }
        }

        override fun pauseAd() {
            logger.d("Vaster: pauseAd()")
            activeAdPlayer?.takeIf { it.isPlayingAd }?.pause()
        }

        /**
         * Starts a new break: group 0 is created at time 0 with one ad slot, and adIndex -1 makes
         * the first playAd use index 0.
         */
        override fun pauseMainContent() {
            logger.d("Vaster: pauseMainContent()")
            adsCount = 1
            adIndex = -1
            wasPlayingAd = false
            adsPlaybackState = adsPlaybackState.withNewAdGroup(0, 0).withAdCount(0, adsCount)
        }

        /**
         * For example, the first call moves adIndex from -1 to 0 and publishes the URL in slot 0.
         * A second call first marks slot 0 as played if it is still available.
         */
        override fun playAd(url: URL) {
            logger.d("Vaster: playAd($url)")
            adsManager.adRawData()
            var updateState = adsPlaybackState
            if (adIndex >= 0) {
                // the previous ad is still pending, so mark it as played
                val state = updateState.getAdGroup(0).states[adIndex]
                if (state == AdPlaybackState.AD_STATE_AVAILABLE) {
                    updateState = updateState.withPlayedAd(0, adIndex)
                }
            }
            adIndex += 1
            // The ad count only grows: with adsCount 1 from pauseMainContent, the second playAd
            // call makes adIndex 1 and raises the count to 2 so withAvailableAdUri stays in range.
            adsCount = max(adsCount, adIndex + 1)
            updateState = updateState.withAdCount(0, adsCount).withAvailableAdUri(0, adIndex, url.toUri())
            adsPlaybackState = updateState
            adsManager.adRawData()
        }

        /**
         * Translates the ad player's state into the manager's progress model.
         */
        override fun provideAdProgressState(): PlayerProgressState {
            val player = activeAdPlayer ?: return PlayerProgressState(PlayerState.IDLE, 0, 0)
            if (player.isPlayingAd) {
                wasPlayingAd = true
                // Remembered so that, after the player leaves the ad, the fallback branch can
                // report the ad as ended at its full length.
                lastAdDuration = player.duration
                return PlayerProgressState(
                    when (player.playbackState) {
                        Player.STATE_IDLE -> PlayerState.IDLE
                        Player.STATE_READY -> PlayerState.READY
                        Player.STATE_BUFFERING -> PlayerState.BUFFERING
                        Player.STATE_ENDED -> PlayerState.ENDED
                        else -> PlayerState.IDLE
                    }, player.currentPosition, player.duration
                )
            } else if (wasPlayingAd) {
                return PlayerProgressState(PlayerState.ENDED, lastAdDuration, lastAdDuration)
            } else {
                return PlayerProgressState(PlayerState.IDLE, 0, 0)
            }
        }

        override fun provideContext(): Context {
            // Throws when no overlay is inflated, which means before start, after stop, or without
            // an ad view group.
            val binding = adBinding ?: throw IllegalStateException("Ads not running")
            return binding.root.context
        }

        override fun resumeAd() {
            logger.d("Vaster: resumeAd()")
            activeAdPlayer?.takeIf { it.isPlayingAd }?.play()
        }

        /**
         * Settles every slot of group 0 that is still open, that is AVAILABLE or UNAVAILABLE. On
         * success such slots become played, and on failure they become load errors. For example,
         * with adsCount 2 and states [PLAYED, AVAILABLE], success gives [PLAYED, PLAYED].
         */
        override fun resumeMainContent(success: Boolean) {
            logger.d("Vaster: resumeMainContent()")
            var updateState = adsPlaybackState
            // The loop variable indexes ads inside group 0, not groups.
            for (adGroupIndex in 0 until adsCount) {
                val states = updateState.getAdGroup(0).states[adGroupIndex]
                if (success) {
                    if (states == AdPlaybackState.AD_STATE_AVAILABLE || states == AdPlaybackState.AD_STATE_UNAVAILABLE) {
                        updateState = updateState.withPlayedAd(0, adGroupIndex)
                    }
                } else {
                    if (states == AdPlaybackState.AD_STATE_AVAILABLE || states == AdPlaybackState.AD_STATE_UNAVAILABLE) {
                        updateState = updateState.withAdLoadError(0, adGroupIndex)
                    }
                }
            }
            // The setter would drop an unchanged state, so it is sent directly and ExoPlayer still
            // gets an update at this point.
            if (updateState == adsPlaybackState) {
                adsLoaderListener?.onAdPlaybackState(updateState)
            } else {
                adsPlaybackState = updateState
            }
            adDataSpec?.also { dataSpec ->
                if (!success) {
                    // With no counted ads, the error covers all ads. Otherwise it covers only
                    // group 0.
                    val exception = if (adsCount <= 0) {
                        AdLoadException.createForAllAds(RuntimeException("Failed to load ads"))
                    } else {
                        AdLoadException.createForAdGroup(RuntimeException("Failed to load ads"), 0)
                    }
                    adsLoaderListener?.onAdLoadError(exception, dataSpec)
                }
            }
            // Restarts playback now that the ad group is settled.
            activeAdPlayer?.play()
        }


        override fun setIconParams(width: Int?, height: Int?, xPos: Int?, yPos: Int?) {
        }

        override fun showAdsPlayer() {
            logger.d("Vaster: showAdsPlayer()")
            adBinding?.root?.visibility = VISIBLE
        }

        override fun showIcon() {
            adBinding?.adIcon?.visibility = VISIBLE
        }

        override fun showSkipButton() {
            logger.d("Vaster: showSkipButton()")
            adBinding?.adSkip?.visibility = VISIBLE
        }
    }
}
