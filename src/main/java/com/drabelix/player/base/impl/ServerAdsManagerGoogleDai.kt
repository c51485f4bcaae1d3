/*
 * Connects the Google IMA DAI SDK to the player's server-side ad handling. load builds a live or
 * VOD stream request from the source's SourceSsaiGoogleDai settings and suspends on a
 * CompletableDeferred. The SDK then answers through ComponentListener: loadUrl completes the load
 * with the stitched stream URL and subtitle tracks, and onAdError fails it. ComponentListener also
 * acts as the SDK's video player, reporting progress and volume from callback.state and turning
 * SDK pause, resume and seek calls into calls on callback. Ad events rebuild the advertisement
 * list, and the report methods relay player state to the callbacks the SDK has registered.
 */
package com.drabelix.player.base.impl

import android.content.Context

import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer
import com.drabelix.player.base.ManifestDash
import com.drabelix.player.base.ManifestHls
import com.drabelix.player.base.PlayerException
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.SourceSsaiGoogleDai
import com.drabelix.player.base.SourceTextTrack
import com.drabelix.player.base.SubtitleTtml
import com.drabelix.player.base.SubtitleVtt

import java.net.URI

import kotlinx.coroutines.CompletableDeferred

/**
 * Created through Provider; callback supplies the ad view, player state and playback controls.
 */
class ServerAdsManagerGoogleDai(
    private val context: Context,
    callback: ServerAdsManager.Callback
) : ServerAdsManagerBase(callback) {
    private val sdkFactory = ImaSdkFactory.getInstance()
    private val componentListener = ComponentListener()
    /**
     * Filled by the SDK through ComponentListener.addCallback; reportEnded, reportPause,
     * reportResume and reportTimedMetadata send events to every entry.
     */
    private val playerCallbacks = ArrayList<VideoStreamPlayer.VideoStreamPlayerCallback>()

    /**
     * Copied from the source in load; loadUrl adds the stream URL and text tracks to it, and
     * onAdError builds from it for the error.
     */
    private var loadingSource: Source.Builder? = null
    /**
     * The pending load: completed by loadUrl, onAdError, or with null by unload, and then set back
     * to null so later SDK calls do nothing.
     */
    private var loadJob: CompletableDeferred<Source?>? = null
    private var displayContainer: StreamDisplayContainer? = null
    private var adsLoader: AdsLoader? = null
    private var streamManager: StreamManager? = null

    /**
     * Player times recorded on linear AD_BREAK_STARTED and STARTED events; live streams have no
     * cue points, so only these times can place a live ad.
     */
    private var liveAdBreakStart: Double? = null
    private var liveAdStart: Double? = null
    private var liveAd: Ad? = null

    /**
     * Start and end come straight from the cue point's milliseconds. A skip point is set only when
     * a matching skippable ad with a non-negative offset is passed; for example, a cue at
     * 60000–90000 with a 5 s offset gives skipOffset 65000.
     */
    private fun buildCuedAdvertisement(index: Int, cuepoint: CuePoint, ad: Ad?): ServerAdsManagerBase.AdvertisementInfo {
        val startTime = cuepoint.startTimeMs.toDouble()
        val endTime = cuepoint.endTimeMs.toDouble()
        val skipTime = ad?.takeIf { it.isSkippable && it.skipTimeOffset >= 0 }?.let { startTime + toMs(it.skipTimeOffset) }
        return ServerAdsManagerBase.AdvertisementInfo(
            index = index,
            start = startTime,
            end = endTime,
            skipOffset = skipTime,
            name = ad?.title,
            wasPlayed = cuepoint.isPlayed,
        )
    }

    private fun buildLiveAdvertisement(ad: Ad): ServerAdsManagerBase.AdvertisementInfo? {
        // The ad's own start is preferred over the break start; with neither recorded there is no
        // live entry.
        val startTime = liveAdStart ?: liveAdBreakStart ?: return null

        // The entry runs from the break start to the ad start plus its duration; for example, a
        // break at 100000, an ad at 130000 and a 30 s pod maximum give start 100000 and end
        // 160000.
        val adBreakStartTime = liveAdBreakStart ?: startTime
        // The pod's maxDuration is used when positive, otherwise the single ad's duration.
        val durationMs = toMs(ad.adPodInfo?.takeIf { it.maxDuration > 0 }?.maxDuration ?: ad.duration)
        val endTime = startTime + durationMs
        val skipTime = ad.takeIf { it.isSkippable && it.skipTimeOffset >= 0 }?.let { startTime + toMs(it.skipTimeOffset) }

        return ServerAdsManagerBase.AdvertisementInfo(
            index = 0,
            start = adBreakStartTime,
            end = endTime,
            skipOffset = skipTime,
            name = ad.title,
        )
    }

    /**
     * Converts seconds to milliseconds, with any negative input becoming -1.0: 2.5 becomes 2500.0
     * and -3.0 becomes -1.0.
     */
    private fun toMs(seconds: Double): Double {
        return when (seconds < 0) {
            true -> -1.0
            else -> seconds * 1000.0
        }
    }

    /**
     * Does nothing before onAdsManagerLoaded has set a stream manager. Any cue points mean VOD or
     * DVR; no cue points means live.
     */
    private fun updateAdvertisements() {
        val streamManager = streamManager ?: return
        val currentAd = streamManager.currentAd
        val cuepoints = streamManager.cuePoints
        val ads = ArrayList<ServerAdsManagerBase.AdvertisementInfo>()
        when (cuepoints.isNotEmpty()) {
            // VOD/DVR
            true -> currentAd?.adPodInfo?.timeOffset?.times(1000)?.toLong().let { startTime ->
                cuepoints.forEachIndexed { index, cuepoint ->
                    val currentAdMatch = when (startTime == cuepoint.startTimeMs) {
                        // The current ad is attached only to the cue point whose start equals the
                        // ad pod's timeOffset in whole milliseconds; 30.0 s matches a cue at
                        // 30000. When there is no current ad, no cue point matches.
                        true -> currentAd
                        else -> null
                    }
                    ads += buildCuedAdvertisement(index, cuepoint, currentAdMatch) ?: return@forEachIndexed
                }
            }
            // LIVE
            else -> {
                // A live stream gives at most one entry, built from the ad now playing.
                currentAd?.let { buildLiveAdvertisement(it) }?.let { ads += it }
            }
        }
        // Passes the rebuilt list, which may be empty, to the base class.
        updateAdvertisements(ads)
    }

    override fun canLoad(source: Source) = source.ssai is SourceSsaiGoogleDai

    /**
     * Sources without Google DAI settings, or with neither an asset key nor a video ID, come back
     * unchanged. An asset key takes priority and gives a live request; otherwise the video ID
     * gives a VOD request with the content source ID.
     */
    override suspend fun load(source: Source): Source {
        val ssai = source.ssai as? SourceSsaiGoogleDai ?: return source

        val sdkSettings = sdkFactory.createImaSdkSettings().apply {
            setDebugMode(false)
        }

        // The SDK draws ads in callback.adGroupView and controls the stream through
        // componentListener.
        val displayContainer = ImaSdkFactory.createStreamDisplayContainer(
            callback.adGroupView, // Ads layer
            componentListener      // Video stream player
        ).also { this.displayContainer = it }

        val adsLoader = sdkFactory.createAdsLoader(context, sdkSettings, displayContainer).also {
            this.adsLoader = it
            it.addAdsLoadedListener(componentListener)
            it.addAdErrorListener(componentListener)
        }

        val request = when {
            !ssai.assetKey.isNullOrEmpty() -> sdkFactory.createLiveStreamRequest(ssai.assetKey, ssai.apiKey)
            !ssai.videoId.isNullOrEmpty() -> sdkFactory.createVodStreamRequest(ssai.contentSourceId, ssai.videoId, ssai.apiKey)
            else -> return source
        }.apply {
            authToken = ssai.authToken
            adTagParameters = ssai.adTagParameters
            // The format is set only for DASH or HLS mime types; any other type keeps the
            // request's default.
            when (ManifestDash.matches(source.mimeType)) {
                true -> format = StreamRequest.StreamFormat.DASH
                else -> if (ManifestHls.matches(source.mimeType)) {
                    format = StreamRequest.StreamFormat.HLS
                }
            }
        }

        // These must be set before requestStream, because loadUrl and onAdError read them when the
        // SDK answers.
        loadJob = CompletableDeferred()
        loadingSource = source.buildUpon()

        adsLoader.requestStream(request)
        // A null result, which unload produces, makes load return the original source.
        return loadJob?.await() ?: source
    }

    override fun reportEnded() {
        playerCallbacks.forEach {
            it.onContentComplete()
        }
    }

    override fun reportPause() {
        playerCallbacks.forEach {
            it.onPause()
        }
    }

    override fun reportResume() {
        playerCallbacks.forEach {
            it.onResume()
        }
    }

    /**
     * Only ID3 TXXX frames and urn:google:dai: metadata are sent to the SDK as user text; other
     * types are ignored.
     */
    override fun reportTimedMetadata(type: String, value: String) {
        if (type == "TXXX" || type.startsWith("urn:google:dai:")) {
            playerCallbacks.forEach {
                it.onUserTextReceived(value)
            }
        }
    }

    override fun setMetadata(metadata: SourceMetadata) {
    }

    /**
     * Completing loadJob with null lets a suspended load return the original source instead of
     * waiting forever.
     */
    override fun unload() {
        streamManager?.destroy()
        adsLoader?.release()

        liveAdBreakStart = null
        liveAdStart = null
        liveAd = null
        streamManager = null
        adsLoader = null
        loadJob?.complete(null)
        loadJob = null
        displayContainer = null
        updateAdvertisements(emptyList())
    }

    inner class ComponentListener : VideoStreamPlayer,
        AdsLoader.AdsLoadedListener,
        AdErrorEvent.AdErrorListener,
        AdEvent.AdEventListener {

        override fun addCallback(callback: VideoStreamPlayer.VideoStreamPlayerCallback) {
            playerCallbacks.add(callback)
        }

        /**
         * Times are cut to Long. A seekable end of zero or less means not ready. For live streams
         * with a UTC offset, the same offset is added to both times, so the SDK sees wall-clock
         * progress.
         */
        override fun getContentProgress(): VideoProgressUpdate {
            var currentTime = callback.state.currentTime.toLong()
            var endTime = callback.state.seekableRange.end.toLong()
            if (endTime <= 0L) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY
            }
            if (callback.state.live) {
                // Live streams report progress in UTC time
                callback.state.utcTimestampOffset?.let {
                    val offset = it.toDouble().toLong()
                    currentTime += offset
                    endTime += offset
                }
            }
            return VideoProgressUpdate(currentTime, endTime)
        }

        override fun getVolume(): Int {
            // Scales the player's volume to a percentage, so 0.5 gives 50.
            return (callback.state.volume * 100).toInt()
        }

        /**
         * Ignored unless a load is pending; an empty URL fails that load with code F00.
         */
        override fun loadUrl(url: String?, subtitles: MutableList<HashMap<String, String>>?) {
            val source = loadingSource ?: return
            val job = loadJob ?: return

            if (url.isNullOrEmpty()) {
                job.completeExceptionally(PlayerException {
                    code = "F00"
                    this.source = source.build()
                    message = "Google DAI failed to return URL"
                })
                return
            }

            source.apply {
                this.url = URI(url)
                if (subtitles != null) {
                    subtitles.forEach {
                        // Each subtitle entry is a map read by its language, language_name, webvtt
                        // and ttml keys.
                        val builder = SourceTextTrack.Builder().apply {
                            language = it["language"]
                            label = it["language_name"]
                        }

                        val urlWebvtt = it["webvtt"]
                        val urlTtml = it["ttml"]

                        // Tracks without a language are dropped. WebVTT is used when present,
                        // otherwise TTML, and an entry with neither is dropped.
                        val textTrack = when (builder.language.isNullOrEmpty()) {
                            true -> null
                            else -> when (urlWebvtt.isNullOrEmpty()) {
                                true -> when (urlTtml.isNullOrEmpty()) {
                                    true -> null
                                    else -> {
                                        // TTML
                                        builder.mimeType = SubtitleTtml.mimeType
                                        builder.url = URI(urlTtml)
                                        builder.build()
                                    }
                                }
                                else -> {
                                    // VTT
                                    builder.mimeType = SubtitleVtt.mimeType
                                    builder.url = URI(urlWebvtt)
                                    builder.build()
                                }
                            }
                        }

                        if (textTrack != null) {
                            textTracks.add(textTrack)
                        }
                    }
                }
            }.build().also {
                // Clearing loadJob makes any repeated loadUrl or later onAdError call do nothing.
                job.complete(it)
                loadJob = null
            }
        }

        /**
         * Registers this listener for ad events and errors, then starts the manager with the SDK's
         * own ad UI disabled and no UI elements.
         */
        override fun onAdsManagerLoaded(event: AdsManagerLoadedEvent) {
            streamManager = event.streamManager.apply {
                addAdEventListener(this@ComponentListener)
                addAdErrorListener(this@ComponentListener)

                init(sdkFactory.createAdsRenderingSettings().apply {
                    setFocusSkipButtonWhenAvailable(true)
                    setDisableUi(true)
                    setUiElements(emptySet())
                })
            }
        }

        /**
         * An error only fails a load that is still pending; errors after the stream has loaded are
         * dropped. The SDK error code name becomes nativeCode.
         */
        override fun onAdError(event: AdErrorEvent) {
            val playerException = PlayerException {
                this.code = "F00"
                this.source = loadingSource?.build()
                this.engine = "googledai"
                this.nativeCode = event.error.errorCode.name
            }
            if (loadJob != null) {
                loadJob?.completeExceptionally(playerException)
                loadJob = null
            }
        }

        /**
         * Loading, cue point changes and break or ad boundaries all rebuild the advertisement
         * list; other event types are ignored.
         */
        override fun onAdEvent(event: AdEvent) {
            when (event.type) {
                AdEvent.AdEventType.LOADED -> {
                    updateAdvertisements()
                }
                AdEvent.AdEventType.CUEPOINTS_CHANGED -> {
                    updateAdvertisements()
                }
                // Only linear ads record a break start time.
                AdEvent.AdEventType.AD_BREAK_STARTED -> {
                    event.ad?.also {
                        if (it.isLinear) {
                            liveAdBreakStart = callback.state.currentTime
                            liveAd = it
                        }
                    }
                    updateAdvertisements()
                }
                AdEvent.AdEventType.STARTED -> {
                    event.ad?.also {
                        if (it.isLinear) {
                            liveAdStart = callback.state.currentTime
                            liveAd = it
                        }
                    }
                    updateAdvertisements()
                }
                // Only the break start is cleared here; liveAdStart keeps its last value until the
                // next STARTED event or unload.
                AdEvent.AdEventType.AD_BREAK_ENDED -> {
                    liveAdBreakStart = null
                    liveAd = null
                    updateAdvertisements()
                }
                else -> {
                }
            }
        }

        /**
         * The SDK break and period notifications are not used; ad state comes from onAdEvent
         * instead.
         */
        override fun onAdBreakStarted() {
        }

        override fun onAdBreakEnded() {
            // Indicates that an ad break has ended.
        }

        override fun onAdPeriodStarted() {
            // Indicates when an ad period has started.
        }

        override fun onAdPeriodEnded() {
            // Indicates that an ad period has ended.
        }

        override fun pause() {
            callback.pause()
        }

        override fun removeCallback(callback: VideoStreamPlayer.VideoStreamPlayerCallback) {
            playerCallbacks -= callback
        }

        override fun resume() {
            callback.play()
        }

        /**
         * The SDK's millisecond position is passed as a current-time seek.
         */
        override fun seek(seekPositionMs: Long) {
            callback.seek(seekPositionMs.toDouble(), SeekType.CURRENT_TIME)
        }
    }

    /**
     * Holds the context so each createServerAds call can build a new manager for the given
     * callback.
     */
    class Provider(private val context: Context) : ServerAdsManagerProvider {
        override fun createServerAds(callback: ServerAdsManager.Callback): ServerAdsManager {
            return ServerAdsManagerGoogleDai(context, callback)
        }
    }
}
