/*
 * Runs VAST ad breaks on top of a host's main content player. loadAds hands the URL to VastLoader,
 * which calls back onVastLoadFinished with the found ads. Those ads are then played in list order
 * on an AdsPlayerInterface. If an ad has no usable media file, its reserve ads are tried before
 * moving on. While an ad plays, a fixed-rate timer polls the player's progress on the main thread
 * and drives quartile, progress, impression, viewable-impression, icon and skip state, all kept on
 * currentAd.adInfo. Player callbacks and timer ticks send tracking URLs after macro substitution,
 * and control returns to the main content after the last ad or a cancel.
 */
package nl.telmelia.vaster.library

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import java.net.URL
import java.util.Timer

import kotlin.concurrent.fixedRateTimer

import nl.telmelia.vaster.library.PlayerState.ENDED
import nl.telmelia.vaster.library.VastErrorType.LINEAR_ADS_MEDIAFILE_NOT_SUPPORTED
import nl.telmelia.vaster.library.VastErrorType.LINEAR_ADS_PROBLEM_DISPLAYING_MEDIAFILE
import nl.telmelia.vaster.library.VastErrorType.NO_ERROR
import nl.telmelia.vaster.library.model.Ad
import nl.telmelia.vaster.library.model.Impression
import nl.telmelia.vaster.library.model.Tracking
import nl.telmelia.vaster.library.model.TrackingEventType
import nl.telmelia.vaster.library.model.TrackingEventType.COMPLETE
import nl.telmelia.vaster.library.model.TrackingEventType.CREATIVE_VIEW
import nl.telmelia.vaster.library.model.TrackingEventType.EXIT_FULLSCREEN
import nl.telmelia.vaster.library.model.TrackingEventType.FIRST_QUARTILE
import nl.telmelia.vaster.library.model.TrackingEventType.FULLSCREEN
import nl.telmelia.vaster.library.model.TrackingEventType.MIDPOINT
import nl.telmelia.vaster.library.model.TrackingEventType.MUTE
import nl.telmelia.vaster.library.model.TrackingEventType.PAUSE
import nl.telmelia.vaster.library.model.TrackingEventType.PLAYER_COLLAPSE
import nl.telmelia.vaster.library.model.TrackingEventType.PLAYER_EXPAND
import nl.telmelia.vaster.library.model.TrackingEventType.RESUME
import nl.telmelia.vaster.library.model.TrackingEventType.REWIND
import nl.telmelia.vaster.library.model.TrackingEventType.SKIP
import nl.telmelia.vaster.library.model.TrackingEventType.START
import nl.telmelia.vaster.library.model.TrackingEventType.THIRD_QUARTILE
import nl.telmelia.vaster.library.model.TrackingEventType.UNMUTE
import nl.telmelia.vaster.library.model.URLAndID
import nl.telmelia.vaster.library.parser.VastLoader
import nl.telmelia.vaster.library.parser.VastLoaderInterface

import timber.log.Timber

/**
 * The override members are the callbacks of VastLoaderInterface and AdsManagerInterface. Neither
 * constructor delegates to a primary one, so the property initializers (such as the default MIME
 * lists) have already run when a constructor body calls initializeConfig.
 */
class AdsManager : VastLoaderInterface, AdsManagerInterface {
    /**
     * Initialize manager with ads player provided from AdsPlayer class.
     */
    constructor(
        mainContentPlayerInterface: MainContentPlayerInterface,
        config: AdsManagerConfig,
        adPlayerLayoutPlaceholder: ViewGroup
    ) {
        // config must be assigned before initializeConfig and the VastLoader are created, because
        // both read it.
        this.mainContentPlayerInterface = mainContentPlayerInterface
        this.config = config
        initializeConfig()
        // Passing this makes this manager the loader's callback target, so onVastLoadFinished and
        // sendErrorEvent arrive here.
        vastLoader = VastLoader(this, config)
        // The built-in player is inflated into the given placeholder and reports its events back
        // to this manager.
        adsPlayer = AdsPlayer(adPlayerLayoutPlaceholder, this)
    }

    /**
     * Initialize manager with custom AdsPlayer implementation.
     */
    constructor(
        adsPlayerInterface: AdsPlayerInterface,
        mainContentPlayerInterface: MainContentPlayerInterface,
        config: AdsManagerConfig
    ) {
        // A custom player is used as given; the rest of the setup matches the other constructor.
        this.adsPlayer = adsPlayerInterface
        this.mainContentPlayerInterface = mainContentPlayerInterface
        this.config = config
        initializeConfig()
        vastLoader = VastLoader(this, config)
    }

    /**
     * Supported Multi Purpose Internet Mail Extensions type for icon.
     */
    private val iconSupportedMIMEType = listOf("image/png", "image/jpeg", "image/bmp")

    /**
     * Supported Multi Purpose Internet Mail Extensions type for video.
     */
    private val videoSupportedMIMEType = listOf("video/mp4", "video/webm", "video/3gpp", "video/mpeg", "video/ogg", "")

    /**
     * Sender used to send various ad events.
     */
    private val eventRequestSender = EventRequestSender(true)

    /**
     * Class provided and implemented from library user.
     */
    private val mainContentPlayerInterface: MainContentPlayerInterface

    /**
     * Ads config.
     */
    private val config: AdsManagerConfig

    /**
     * Receive info loading ad tags from serwer.
     */
    private val vastLoader: VastLoader

    /**
     * Ad list - all found ads.
     */
    internal val adsList = mutableListOf<Ad>()

    /**
     * Current ad data.
     */
    internal var currentAd = Ad()

    /**
     * Original ad whose reserve ads are being tried.
     */
    private var currentOriginalAd: Ad? = null

    /**
     * Current playing ad index.
     */
    internal var currentAdIndex = 0

    /**
     * Macro values to apply to tracking events.
     */
    internal val vastMacroValues = VastMacroValues()

    /**
     * Timer for ad progress updates.
     */
    private var updaterTimer: Timer? = null

    /**
     * Interface to AdsPlayer implementation.
     */
    internal val adsPlayer: AdsPlayerInterface

    /**
     * Whether ads are currently playing.
     */
    private var adsPlaying = false

    /**
     *  Get ad tag urls from VAST.
     *  @param vastURL The URL to the VAST file.
     */
    fun loadAds(vastURL: URL) {
        // Loading runs through VastLoader, and playback begins only when onVastLoadFinished
        // delivers a non-empty list.
        vastLoader.loadAds(vastURL)
    }

    /**
     * Pause ad player.
     */
    fun pause() {
        // The timer is stopped first so that no progress, quartile or skip updates are computed
        // while the ad is paused.
        stopUpdates()
        adsPlayer.pauseAd()
    }

    /**
     * Resume ad player.
     */
    fun resume() {
        // startUpdates replaces any previous timer, so calling resume twice still leaves only one
        // updater running.
        startUpdates()
        adsPlayer.resumeAd()
    }

    /**
     * See interface documentation for more info.
     */
    override fun sendErrorEvent(errorURL: List<URL>, error: VastErrorType) = sendErrorTracking(errorURL, error)

    /**
     * See interface documentation for more info.
     */
    override fun debugInfo(title: String, detail: String) = mainContentPlayerInterface.debugInfo(title, detail)

    /**
     * See interface documentation for more info.
     */
    override fun adClicked() {
        // get VideoClick from ad
        sendVideoClickTracking(AdUtils.getVideoClickTrackingFromAd(currentAd))
        // Click tracking is sent even when the ad has no ClickThrough URL. The browser opens only
        // if a URL exists.
        val clickThrough = AdUtils.getLinearFromCreatives(currentAd.inLine?.creatives)?.videoClicks?.clickThrough

        // Both lets run only when the ClickThrough URL is non-null. It is logged and then opened
        // in an external app.
        clickThrough?.url?.let { mainContentPlayerInterface.debugInfo("ad clicked", it.toString()) }
        clickThrough?.url?.let { openBrowserWithURL(it) }
    }

    /**
     * See interface documentation for more info.
     */
    override fun adIconClicked() {
        // Icon clicks with no IconClicks element on the icon chosen in playAd are ignored
        // completely.
        val iconClicks = currentAd.adInfo.icon?.iconClicks ?: return

        // Tracking is sent before the browser opens, so it is reported even if starting the
        // activity fails.
        iconClicks.iconClickTracking?.let { sendIconClickTracking(it) }

        val url = iconClicks.iconClickThrough
        url?.let { mainContentPlayerInterface.debugInfo("icon clicked", it.toString()) }
        url?.let { openBrowserWithURL(it) }
    }

    /**
     * See interface documentation for more info.
     */
    override fun adMuted() = sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, MUTE), MUTE)

    /**
     * See interface documentation for more info.
     */
    override fun adPaused() = sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, PAUSE), PAUSE)

    /**
     * See interface documentation for more info.
     */
    override fun adPlayFailed(message: String?, errorType: VastErrorType?) {
        // Missing parts of the message are logged as empty text rather than "null".
        mainContentPlayerInterface.debugInfo("ad failed to play", "${errorType?.number ?: ""} ${message ?: ""}")

        // When the player gives no error type, the error is reported as
        // LINEAR_ADS_PROBLEM_DISPLAYING_MEDIAFILE.
        sendErrorTracking(AdUtils.getErrorTrackingFromAd(currentAd), errorType ?: LINEAR_ADS_PROBLEM_DISPLAYING_MEDIAFILE)

        // The timer is stopped before moving on, so no progress ticks are computed for the failed
        // ad. playNextAd then starts a new timer or ends the break.
        stopUpdates()
        playNextAd()
    }

    /**
     * See interface documentation for more info.
     */
    override fun adPlayerCollapse() {
        // A collapse reports both the PLAYER_COLLAPSE and EXIT_FULLSCREEN tracking types, each
        // with its own lookup.
        sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, PLAYER_COLLAPSE), PLAYER_COLLAPSE)
        sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, EXIT_FULLSCREEN), EXIT_FULLSCREEN)
    }

    /**
     * See interface documentation for more info.
     */
    override fun adPlayerExpand() {
        // An expand likewise reports both PLAYER_EXPAND and FULLSCREEN.
        sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, PLAYER_EXPAND), PLAYER_EXPAND)
        sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, FULLSCREEN), FULLSCREEN)
    }

    /**
     * See interface documentation for more info.
     */
    override fun adPlaying() = adsPlaying

    /**
     * See interface documentation for more info.
     */
    override fun adRawData() = currentAd

    /**
     * See interface documentation for more info.
     */
    override fun adResumed() = sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, RESUME), RESUME)

    /**
     * See interface documentation for more info.
     */
    override fun adRewind() {
        sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, REWIND), REWIND)
        // Resetting the start to -1 makes handleViewableImpression count the required continuous
        // visible time from the next qualifying tick.
        currentAd.adInfo.viewableImpressionStart = -1
    }

    /**
     * See interface documentation for more info.
     */
    override fun adSkipped() {
        // Skip requests are ignored until a timer tick has set skipableNow, that is, until the
        // position has reached skipOffset.
        if (!currentAd.adInfo.skipableNow) return

        // currentAdIndex is zero-based, so the log shows the first ad as 1.
        mainContentPlayerInterface.debugInfo("ad skipped ${currentAdIndex + 1}")
        sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, SKIP), SKIP)
        // A skipped ad never reaches ENDED, so the viewable impression outcome (not viewable or
        // undetermined) is settled here before leaving it.
        handleViewableImpressionOnComplete()
        playNextAd()
    }

    /**
     * See interface documentation for more info.
     */
    override fun adUnmuted() = sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, UNMUTE), UNMUTE)

    /**
     * Cancel loading or playing ads and resume main content.
     */
    fun cancelAds() {
        // After loading has finished the player may be showing, so it is paused and hidden. Before
        // that, only the loading is cancelled.
        if (vastLoader.loadAdsFinished()) {
            adsPlaying = false
            stopUpdates()
            adsPlayer.pauseAd()
            adsPlayer.hideAdsPlayer()
        } else {
            vastLoader.cancel()
        }
        debugInfo("Ads canceled")
        // Both cancel paths resume the main content with false. Only cleanupAfterAllAdsPlayed
        // passes true.
        mainContentPlayerInterface.resumeMainContent(false)
    }

    /**
     * Context provided by the main content player.
     */
    internal val providedContext: Context get() = mainContentPlayerInterface.provideContext()

    /**
     * Handle tracking events based on counting advertised ad time.
     */
    internal fun handleProgressEvents(currentPosition: Long, duration: Long) {
        // A zero or unknown duration would make every quartile threshold 0, so such ticks are
        // ignored.
        if (duration <= 0) return

        // info holds the per-ad sent flags, so each of these events fires at most once per ad.
        val info = currentAd.adInfo

        // order or checking tracking events is strict

        // send video START if not send
        if (currentPosition > 0 && !info.eventSent_start) {
            // Because this is an else-if chain, at most one of START, the quartiles and COMPLETE
            // is sent per tick, always in that order. After a jump the rest follow on later ticks;
            // for example, with duration 20000 and position 16000, START goes on one tick and the
            // first quartile, midpoint and third quartile on the next three.
            info.eventSent_start = true
            sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, START), START)
            // creativeView without offset is sent right after start
            sendTrackingEvents(
                AdUtils.getTrackingEventsByTypeFromAd(currentAd, CREATIVE_VIEW).filter { it.offset == null },
                CREATIVE_VIEW
            )
        }
        else if (currentPosition > duration / 4 && !info.eventSent_firstQuartile) {
            // Integer division sets the thresholds. For duration 10, the quartiles are crossed
            // above 2, 5 and 6 (10 / 4 * 3 = 6).
            info.eventSent_firstQuartile = true
            sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, FIRST_QUARTILE), FIRST_QUARTILE)
        }
        else if (currentPosition > duration / 2 && !info.eventSent_middle) {
            info.eventSent_middle = true
            sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, MIDPOINT), MIDPOINT)
        }
        else if (currentPosition > duration / 4 * 3 && !info.eventSent_thirdQuartile) {
            info.eventSent_thirdQuartile = true
            sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, THIRD_QUARTILE), THIRD_QUARTILE)
        }
        else if (currentPosition >= duration && !info.eventSent_complete) {
            // COMPLETE needs the position to reach the duration on a tick. If the ad ends first,
            // handleMissedProgressCompleteEvent covers it.
            info.eventSent_complete = true
            sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, COMPLETE), COMPLETE)
        }

        // Impressions sit outside the else-if chain. They are sent on the first tick with a
        // positive position, the same tick as START.
        if (currentPosition > 0 && !info.eventSent_impressionAd) {
            info.eventSent_impressionAd = true
            sendImpressionEvents(AdUtils.getImpressionEventsFromAd(currentAd))
        }

        // Progress events are checked on every tick with a positive position, and
        // sendProgressEvents marks each one as sent.
        if (currentPosition > 0) {
            sendProgressEvents(currentPosition, duration, info.progressEvents)
        }

        // handle show/hide icon
        if (info.iconShowed && currentPosition > info.iconShowEnd && info.iconShowEnd != -1L) {
            // An iconShowEnd of -1 means there is no end, so the icon is never hidden here. For
            // example, with start 3000 and end 8000, the icon hides on the first tick after 8000.
            adsPlayer.hideIcon()
            info.iconShowed = false
            mainContentPlayerInterface.debugInfo("icon hide")
        }
        // Showing needs the position past the start and before the end. After a hide, the position
        // stays beyond the end, so the icon does not reappear unless the position goes back before
        // the end. Icon view tracking is sent each time the icon is shown.
        if (!info.iconShowed && currentPosition > info.iconShowStart && (currentPosition < info.iconShowEnd || info.iconShowEnd == -1L)) {
            adsPlayer.showIcon()
            info.iconShowed = true
            sendIconViewTracking(AdUtils.getIconViewTrackingsFromIcon(currentAd.adInfo.icon))
            mainContentPlayerInterface.debugInfo("icon show")
        }
    }

    /**
     * Called after all ads have played.
     */
    private fun cleanupAfterAllAdsPlayed() {
        // adsPlaying goes false before the host is called back, so adPlaying() already reports
        // false inside resumeMainContent.
        adsPlaying = false
        adsPlayer.pauseAd()
        adsPlayer.hideAdsPlayer()
        // Passing true here marks the end of a played break, unlike the false passed by cancelAds
        // and by an empty load.
        mainContentPlayerInterface.resumeMainContent(true)
    }

    /**
     * Send COMPLETE tracking if it was missed after third quartile.
     */
    internal fun handleMissedProgressCompleteEvent(currentPosition: Long, duration: Long) {
        // Called only from the ENDED branch of the timer.
        if (duration <= 0) return

        val info = currentAd.adInfo
        // COMPLETE is made up only if the third quartile was already sent. An ad that ends earlier
        // gets no COMPLETE.
        if (info.eventSent_thirdQuartile && !info.eventSent_complete) {
            info.eventSent_complete = true
            sendTrackingEvents(AdUtils.getTrackingEventsByTypeFromAd(currentAd, COMPLETE), COMPLETE)
        }
    }

    /**
     * Check if percentage view is counted, then time.
     */
    internal fun handleViewableImpression(currentPosition: Long, percentView: Int) {
        // Once the viewable impression is reported, later ticks do nothing for this ad.
        if (currentAd.adInfo.viewableImpressionSent)
            return
        // A non-negative percentage means visibility could be measured. This flag decides whether
        // the completion report uses notViewable or viewUndetermined.
        if (!currentAd.adInfo.viewableImpressionDetermined && percentView >= 0)
            currentAd.adInfo.viewableImpressionDetermined = true
        // The visible-time window opens on the first tick at or above the configured percentage. A
        // tick below it resets the window, so the time must be continuous.
        if (currentAd.adInfo.viewableImpressionStart < 0 && percentView >= config.viewableImpressionPercent) {
            currentAd.adInfo.viewableImpressionStart = currentPosition
        }

        else if (percentView < config.viewableImpressionPercent) {
            // A negative percentage is also below any non-negative threshold, so an unmeasurable
            // tick resets the window as well.
            currentAd.adInfo.viewableImpressionStart = -1
        }
        if (currentAd.adInfo.viewableImpressionStart >= 0) {
            // For example, with viewableImpressionTime 2000, a window opened at position 1000 is
            // reported on the first tick at position 3000 or later.
            if (currentPosition - currentAd.adInfo.viewableImpressionStart >= config.viewableImpressionTime) {
                currentAd.adInfo.viewableImpressionSent = true
                val trackings = mutableListOf<URL>()
                // The viewable URLs of every ViewableImpression on the ad are merged and sent
                // together as one batch.
                AdUtils.getAllViewableImpressionFromAd(currentAd).forEach { trackings.addAll(it.viewable) }
                sendViewableImpressionTrackings(trackings)
            }
        }
    }

    /**
     * Handles viewable impression when ad completes.
     * If particular time and percent was not met, send not viewable or view undetermined ids.
     */
    internal fun handleViewableImpressionOnComplete() {
        // Runs when the ad ends or is skipped. It sends nothing if the viewable URLs were already
        // sent.
        if (currentAd.adInfo.viewableImpressionSent)
            return

        val trackings = mutableListOf<URL>()
        // Each ViewableImpression adds its notViewable URLs if visibility was ever measured, and
        // its viewUndetermined URLs otherwise.
        AdUtils.getAllViewableImpressionFromAd(currentAd).forEach {
            trackings.addAll(if (currentAd.adInfo.viewableImpressionDetermined) it.notViewable else it.viewUndetermined)
        }
        sendViewableImpressionTrackings(trackings)
    }

    /**
     * Initialize config with default values if not provided.
     */
    private fun initializeConfig() {
        // Empty MIME lists in the config are filled with the defaults, and lists the caller filled
        // are kept as given.
        if (config.iconSupportedMIMEType.isEmpty())
            config.iconSupportedMIMEType.addAll(iconSupportedMIMEType)

        if (config.videoSupportedMIMEType.isEmpty())
            config.videoSupportedMIMEType.addAll(videoSupportedMIMEType)

        // device width and height
        if (config.videoSize.width == -1)
            // A width or height of -1 means unset and is replaced with the device display size in
            // pixels from the system Resources.
            config.videoSize.width = Resources.getSystem().displayMetrics.widthPixels

        if (config.videoSize.height == -1)
            config.videoSize.height = Resources.getSystem().displayMetrics.heightPixels
    }

    /**
     * Open external app.
     *
     * @param url Click through url.
     */
    private fun openBrowserWithURL(url: URL) {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context supplied by the host that
        // may not be an Activity.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ContextCompat.startActivity(providedContext, browserIntent, null)
    }

    /**
     * Load ad and related icon image if exist and show it.
     */
    private fun playAd() {
        // An out-of-range index skips to playNextAd, which either advances the index or ends the
        // break.
        if (currentAdIndex >= adsList.size) {
            debugInfo("Ad not found", "$currentAdIndex is IndexOutOfBoundsException")
            playNextAd()
            return
        }

        // play ad
        if (currentOriginalAd == null) {
            // A null currentOriginalAd means a regular ad is being played, so it is taken from the
            // list.
            currentAd = adsList[currentAdIndex]
            mainContentPlayerInterface.debugInfo("playing ad ${currentAdIndex + 1}")
        }
        else {
            // When a reserve is being tried, currentAd was already set to that reserve by the
            // recursive call, so it is not reloaded from the list.
            mainContentPlayerInterface.debugInfo("playing ad ${currentAdIndex + 1} RESERVE")
        }

        // find best supported ad file url
        val bestBitrate = AdUtils.getTargetBitrate(providedContext, config.videoSize, config.videoFrameRate, config.videoBitsPerSecond)
        val mediaFileURL = AdUtils.getMediaFileUrlFromAd(currentAd, config.videoSupportedMIMEType, bestBitrate, config.videoSize)

        // No usable media file triggers an error report, then reserve ads of the original ad are
        // tried, then the next list ad.
        if (mediaFileURL == null) {
            sendErrorTracking(AdUtils.getErrorTrackingFromAd(currentAd), LINEAR_ADS_MEDIAFILE_NOT_SUPPORTED)
            mainContentPlayerInterface.debugInfo("ad/media file url NOT found/supported")

            // The original ad is stored only on the first failure, so reserve searches always
            // start from the list ad rather than from a failed reserve.
            if (currentOriginalAd == null) // keep original ad
                currentOriginalAd = currentAd

            // tryToFindReserveAd returns the first unused reserve. Marking it used makes a later
            // failure move on to the next reserve.
            val reserveAd = tryToFindReserveAd(currentOriginalAd)
            if (reserveAd != null) {
                reserveAd.adInfo.isReserveUsed = true
                currentAd = reserveAd
                // The recursion ends because each step marks one more reserve used, until none is
                // left and playNextAd runs.
                playAd()
            } else {
                playNextAd()
            }

            return
        }

        // The chosen media URL becomes the ASSET_URI macro value for every tracking URL sent
        // afterwards.
        vastMacroValues.assetUri = mediaFileURL.toString()

        mainContentPlayerInterface.debugInfo("ad/media file url found", mediaFileURL.toString())
        adsPlayer.playAd(mediaFileURL)
        // Skip button and icon are hidden first, so nothing from the previous ad stays visible.
        // They are shown again below only if this ad has them.
        adsPlayer.hideSkipButton()
        adsPlayer.hideIcon()

        // find best icon and show it if found
        AdUtils.getSupportedIconAndURLFromAd(currentAd, config.iconSupportedMIMEType)?.let {
            val icon = it.first
            val iconURL = it.second
            // The chosen icon and URL are stored on the ad, so icon clicks and view tracking use
            // this icon.
            currentAd.adInfo.icon = icon
            currentAd.adInfo.iconURL = iconURL
            mainContentPlayerInterface.debugInfo("icon file url found", iconURL.toString())
            adsPlayer.loadIconFromUrl(iconURL)
            adsPlayer.setIconParams(icon.width, icon.height, icon.xPosition, icon.yPosition)
            // Without an offset the icon may show from the start. With offset 3000 and duration
            // 5000 it shows between 3000 and 8000.
            currentAd.adInfo.iconShowStart = 0
            if (icon.offset != null) {
                currentAd.adInfo.iconShowStart = icon.offset
            }
            // Without a duration, iconShowEnd is left unchanged here.
            if (icon.duration != null) {
                currentAd.adInfo.iconShowEnd = currentAd.adInfo.iconShowStart + icon.duration
            }
            mainContentPlayerInterface.debugInfo("icon show for only limmited time",
                "from ${currentAd.adInfo.iconShowStart} to ${currentAd.adInfo.iconShowEnd }")
        }

        // determine progress events
        currentAd.adInfo.progressEvents = AdUtils.getProgressEventsFromAd(currentAd)

        // can we skip ad
        currentAd.adInfo.skipOffset = -1
        currentAd.adInfo.skipableNow = false
        // A skip offset of -1 means the ad is not skippable. Otherwise the value is used as a
        // position in milliseconds, and the log divides it by 1000.
        val skipoffset = AdUtils.getSkipoffsetFromAd(currentAd)
        // The button is shown at once, but adSkipped acts only after a timer tick has set
        // skipableNow.
        if (skipoffset > -1) {
            mainContentPlayerInterface.debugInfo("ad is skippable", "after ${skipoffset / 1000} sec")
            currentAd.adInfo.skipOffset = skipoffset.toLong()
            adsPlayer.showSkipButton()
        }

        // start updating
        startUpdates()
    }

    /**
     * Start playing next ad if exist, otherwise resume main content and finish ad playing.
     */
    internal fun playNextAd() {
        // Clearing the original ad makes the next playAd take its ad from the list, not from a
        // reserve chain.
        currentOriginalAd = null
        // When the current ad is the last one, the timer is stopped and the main content resumes.
        // Otherwise the index advances and the next ad plays.
        if (currentAdIndex + 1 >= adsList.size) {
            mainContentPlayerInterface.debugInfo("all ads played")
            stopUpdates()
            cleanupAfterAllAdsPlayed()
        } else {
            currentAdIndex++
            playAd()
        }
    }

    /**
     * Store loaded ads and start playing them, or resume main content when none were found.
     */
    override fun onVastLoadFinished(ads: MutableList<Ad>) {
        // The list is cleared first, so each finished load replaces any ads from an earlier load.
        adsList.clear()

        // With no ads, the main content resumes with false and the ads player is never shown.
        if (ads.isEmpty()) {
            mainContentPlayerInterface.resumeMainContent(false)
        } else {
            adsList.addAll(ads)
            prepareAndPlayAds()
        }
    }

    /**
     * Pause main content and start ads.
     */
    private fun prepareAndPlayAds() {
        // Playback always restarts at the first ad of the new list, after the main content is
        // paused and the ads player is shown.
        adsPlaying = true
        currentAdIndex = 0
        mainContentPlayerInterface.pauseMainContent()
        adsPlayer.showAdsPlayer()
        playAd()
    }

    /**
     * Report tracking event sent.
     */
    private fun sendErrorTracking(errorURL: List<URL>, error: VastErrorType) {
        // With no error URLs, the log shows the error type instead of the URLs.
        var urlString = ""
        var title: String

        if (errorURL.isEmpty()) {
            urlString = error.toString()
            title = "ERROR event occurred but no tracking available"
        } else {
            // The error is set only for the time these URLs are expanded, so ERROR_CODE carries
            // this error's number.
            vastMacroValues.error = error
            for (url in errorURL) {
                val urlWithMacroParsed = applyMacroValues(url)
                eventRequestSender.sendEvent(urlWithMacroParsed)
                if (urlString.isNotEmpty()) urlString += "\r\n"
                urlString += urlWithMacroParsed
            }
            // After the reset, later tracking URLs get the number of NO_ERROR in place of
            // ERROR_CODE.
            vastMacroValues.error = NO_ERROR
            title = "ERROR event"
        }
        mainContentPlayerInterface.debugInfo(title, urlString)
    }

    /**
     * Replace VAST macros in the tracking url with the current values.
     */
    private fun applyMacroValues(trackingURL: URL?): URL? {
        // A null URL is returned as null and still passed to sendEvent by the callers.
        if (trackingURL == null) return null

        // Each replacement works on the previous result, using the current values of timeStamp,
        // contentPlayHead, cacheBusting and assetUri.
        var url = AdUtils.replaceMacroInURL(trackingURL, VastMacroType.ERROR_CODE, vastMacroValues.error.number.toString())
        url = AdUtils.replaceMacroInURL(url, VastMacroType.TIME_STAMP, vastMacroValues.timeStamp)
        url = AdUtils.replaceMacroInURL(url, VastMacroType.CONTENT_PLAY_HEAD, vastMacroValues.contentPlayHead)
        url = AdUtils.replaceMacroInURL(url, VastMacroType.CACHE_BUSTING, vastMacroValues.cacheBusting)
        url = AdUtils.replaceMacroInURL(url, VastMacroType.ASSET_URI, vastMacroValues.assetUri)

        return url
    }

    /**
     * Report tracking event sent of ICONCLICKTRACKING.
     */
    private fun sendIconClickTracking(iconClickEvents: List<URLAndID>) {
        // Each send method below logs a "no tracking available" message for an empty list, sends
        // each URL after macro expansion, and logs all sent URLs joined by CRLF.
        if (iconClickEvents.isEmpty()) {
            mainContentPlayerInterface.debugInfo("icon click event occurred but no tracking available")
            return
        }

        var urlString = ""
        for (event in iconClickEvents) {
            val url = applyMacroValues(event.url)
            eventRequestSender.sendEvent(url)
            if (urlString.isNotEmpty()) urlString += "\r\n"
            urlString += url
        }

        mainContentPlayerInterface.debugInfo("event icon click", urlString)
    }

    /**
     * Report tracking event sent of ICONVIEWTRACKING.
     */
    private fun sendIconViewTracking(iconViewTracking: List<URL>) {
        if (iconViewTracking.isEmpty()) {
            mainContentPlayerInterface.debugInfo("icon view event occurred but no tracking available")
            return
        }

        var urlString = ""
        for (event in iconViewTracking) {
            val url = applyMacroValues(event)
            eventRequestSender.sendEvent(url)
            if (urlString.isNotEmpty()) urlString += "\r\n"
            urlString += url
        }

        mainContentPlayerInterface.debugInfo("event icon view", urlString)
    }

    /**
     * Report tracking event sent of IMPRESSION.
     */
    private fun sendImpressionEvents(impressions: List<Impression>) {
        // The title is set inside the loop, but the list is non-empty at this point, so it is
        // always "event IMPRESSION" when logged.
        if (impressions.isEmpty()) {
            mainContentPlayerInterface.debugInfo("impression event occurred but no tracking available")
            return
        }

        var title = ""
        var urlString = ""
        for (impression in impressions) {
            val url = applyMacroValues(impression.url)
            eventRequestSender.sendEvent(url)
            title = "event IMPRESSION"
            if (urlString.isNotEmpty()) urlString += "\r\n"
            urlString += url
        }

        mainContentPlayerInterface.debugInfo(title, urlString)
    }

    /**
     * Send pending PROGRESS tracking events.
     *
     * @param currentPositionMs Current ad position in milliseconds.
     * @param adDurationMs Ad duration in milliseconds.
     * @param progressEvents Progress events paired with their sent flag.
     */
    private fun sendProgressEvents(currentPositionMs: Long, adDurationMs: Long, progressEvents: MutableList<MutablePair<Tracking, Boolean>>) {
        // URLs due on this tick are collected first, then expanded and sent together.
        val eventsToSent = mutableListOf<URL>()

        // find
        for (event in progressEvents) {
            // The Boolean in each pair is the sent flag, which keeps every progress event to a
            // single send.
            if (event.second) continue // skip if sent
            val offset = event.first.offset
            // Events without a URL or offset are skipped and never marked sent, so they are
            // checked again on every tick.
            if (event.first.url == null) continue // not url to call
            if (offset == null) continue // no time fired event

            if (offset.isPercent) Timber.d("PET e ${offset.getOffsetByPercentage(adDurationMs)}")
            if (!offset.isPercent) Timber.d("PET e ${offset.offset}")

            // Percentage offsets are resolved with getOffsetByPercentage against the ad duration.
            // Other offsets are compared as absolute positions. The event fires on the first tick
            // at or past that position.
            if (offset.isPercent && currentPositionMs < offset.getOffsetByPercentage(adDurationMs)) {
                continue
            } else if (!offset.isPercent && currentPositionMs < offset.offset) {
                continue
            }

            // The flag is set while collecting, before sending, so an event cannot be collected
            // again on a later tick.
            addNonNull(eventsToSent, event.first.url)
            event.second = true
        }

        Timber.d("PET $currentPositionMs, $adDurationMs, ${eventsToSent.size}")

        // send
        if (eventsToSent.isNotEmpty()) {
            var title = ""
            var urlString = ""

            for (event in eventsToSent) {
                val url = applyMacroValues(event)
                eventRequestSender.sendEvent(url)
                title = "event PROGRESS"
                if (urlString.isNotEmpty()) urlString += "\r\n"
                urlString += url
            }
            mainContentPlayerInterface.debugInfo(title, urlString)
        }
    }

    /**
     * Report tracking events sent.
     *
     * @param events List of tracking events to send.
     */
    private fun sendTrackingEvents(events: List<Tracking>, type: TrackingEventType) {
        // The type is passed in so an empty list can still be named in the log.
        if (events.isEmpty()) {
            mainContentPlayerInterface.debugInfo("$type tracking event occurred but no tracking available")
            return
        }

        var title = ""
        var urlString = ""

        for (event in events) {
            val url = applyMacroValues(event.url)
            eventRequestSender.sendEvent(url)
            // The title uses the event field of the last tracking entry in the list.
            title = "event ${event.event}"
            if (urlString.isNotEmpty()) urlString += "\r\n"
            urlString += url
        }
        mainContentPlayerInterface.debugInfo(title, urlString)
    }

    /**
     * Report tracking event sent of VIDEOCLICKTRACKING.
     */
    private fun sendVideoClickTracking(videoClickEvents: List<URLAndID>) {
        // Video click tracking uses the URLAndID entries returned by AdUtils for the current ad.
        if (videoClickEvents.isEmpty()) {
            mainContentPlayerInterface.debugInfo("video click event occurred but no tracking available")
            return
        }

        var urlString = ""
        for (event in videoClickEvents) {
            val url = applyMacroValues(event.url)
            eventRequestSender.sendEvent(url)
            if (urlString.isNotEmpty()) urlString += "\r\n"
            urlString += url
        }
        mainContentPlayerInterface.debugInfo("event ad click", urlString)
    }

    /**
     * Report tracking event sent of VIEWABLEIMPRESSION.
     */
    private fun sendViewableImpressionTrackings(viewableImpressionTrackings: List<URL>) {
        // The list holds URLs already merged from all ViewableImpression elements.
        if (viewableImpressionTrackings.isEmpty()) {
            mainContentPlayerInterface.debugInfo("ViewableImpression tracking event occurred but no tracking available")
            return
        }

        var title = ""
        var urlString = ""

        for (event in viewableImpressionTrackings) {
            val url = applyMacroValues(event)
            eventRequestSender.sendEvent(url)
            title = "event VIEWABLE_IMPRESSION"
            if (urlString.isNotEmpty()) urlString += "\r\n"
            urlString += url
        }
        mainContentPlayerInterface.debugInfo(title, urlString)
    }

    /**
     * Start tracking ad play progress callbacks.
     */
    private fun startUpdates() {
        // Any running timer is cancelled first, so only one updater runs at a time.
        updaterTimer?.cancel()
        // The first tick comes one updateInterval after the start, and ticks then repeat at that
        // interval.
        updaterTimer = fixedRateTimer(name = "adProgress", initialDelay = config.updateInterval, period = config.updateInterval) {
            // The timer runs on its own thread, so each tick is posted to the main looper. All
            // player calls and ad state changes therefore happen on the main thread.
            Handler(Looper.getMainLooper()).post {
                adsPlayer.provideAdProgressState().let {
                    vastMacroValues.setContentPlayHeadFromMillis(it.position)

                    // Seconds left until skip, truncated. With skipOffset 5000, position 3200
                    // gives 1 and position 4500 gives 0, which allows skipping.
                    val skipTime = (currentAd.adInfo.skipOffset - it.position) / 1000
                    if (skipTime <= 0) currentAd.adInfo.skipableNow = true
                    // Remaining seconds are clamped at 0 if the position passes the duration. For
                    // example, duration 15000 and position 16200 give -1, which becomes 0.
                    var timeRest = (it.duration - it.position) / 1000
                    if (timeRest < 0) timeRest = 0

                    // handle progress events
                    handleProgressEvents(it.position, it.duration)
                    handleViewableImpression(it.position, it.percentVisible)

                    // show info data
                    adsPlayer.displayAdInfo(adsList.size, currentAdIndex + 1, timeRest.toInt(), skipTime.toInt())

                    // At ENDED, a missed COMPLETE and the viewable impression outcome are settled
                    // before playNextAd starts the next ad and its new timer.
                    if (it.playerState == ENDED) {
                        handleMissedProgressCompleteEvent(it.position, it.duration)
                        handleViewableImpressionOnComplete()
                        playNextAd()
                        // This cancels the task of the timer that delivered this tick. The new
                        // timer created by playNextAd is separate and keeps running.
                        cancel()
                    }
                }
            }
        }
    }

    /**
     * Stop tracking ad play progress.
     */
    private fun stopUpdates() {
        // The timer is only cancelled, not cleared. startUpdates creates a new one when playback
        // continues.
        updaterTimer?.cancel()
    }

    /**
     * Try to find next reserve ad.
     */
    private fun tryToFindReserveAd(ad: Ad?): Ad? {
        // The search is depth-first. Each reserve is returned if unused; otherwise its own
        // reserves are searched before its siblings.
        if (ad == null) return null

        for (reserveAd in ad.reserveAds) {
            if (!reserveAd.adInfo.isReserveUsed)
                return reserveAd

            // A used reserve with unused reserves of its own leads to those nested reserves being
            // tried next.
            val subReserveAd = tryToFindReserveAd(reserveAd)
            if (subReserveAd != null)
                return subReserveAd
        }

        return null
    }
}
