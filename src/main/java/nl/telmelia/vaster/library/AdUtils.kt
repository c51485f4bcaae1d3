/*
 * Chooses what a video player needs from a parsed VAST ad (media file URL, skip offset, icon,
 * tracking and error URLs), merging the inline ad with the wrapper ads that getParentAds returns.
 * To choose media, getTargetBitrate estimates a bitrate from frame size and connection type,
 * calculateAndSetScoreOfMediaFile writes a score onto each MediaFile, and getMediaFileUrlFromAd
 * picks the best score for the first supported MIME type. Most getters find a linear through
 * getLinearFromCreatives, then collect from the inline ad first and each parent after it, in list
 * order. Scores are stored on the MediaFile objects, so scoring must run before selection reads
 * them.
 */
package nl.telmelia.vaster.library

import android.content.Context
import android.view.View
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.telephony.TelephonyManager

import java.net.URL

import kotlin.math.min

import nl.telmelia.vaster.library.model.Ad
import nl.telmelia.vaster.library.model.Creative
import nl.telmelia.vaster.library.model.Icon
import nl.telmelia.vaster.library.model.Impression
import nl.telmelia.vaster.library.model.Linear
import nl.telmelia.vaster.library.model.MediaFile
import nl.telmelia.vaster.library.model.Tracking
import nl.telmelia.vaster.library.model.TrackingEventType
import nl.telmelia.vaster.library.model.URLAndID
import nl.telmelia.vaster.library.model.ViewableImpression

import timber.log.Timber

object AdUtils {

    /**
     * Upper bound of each score term; a term drops one point per step of difference from the
     * target and is left out once it reaches zero or below. The private setters keep these values
     * fixed as shown.
     */
    var SCORE_MAX_VALUE = 100
        private set
    // Divide by steps of 10
    var SCORE_SIZE_STEP = 10
        private set
    // Divide by steps of 50
    var SCORE_BITRATE_STEP = 50
        private set

    //region Score Calculator
    /**
     * Calculate and set the score for a media file
     *
     * @param targetBitrate      The target bitrate
     * @param targetSize The target size
     */
    fun calculateAndSetScoreOfMediaFile(mediaFile: MediaFile, targetBitrate: Int, targetSize: Size) {

        // The score sums up to four terms (width, height, bitrate, bitrate range), so it is at
        // most 400. Example: target 1280x720 at 1500, file 1280x720 with bitrate 1200 and no
        // bounds gives 100 + 100 + (100 - 300/50 = 94) = 294.
        var score = 0
        // Add width
        var width = mediaFile.width
        if (width != null) {
            // Integer division truncates, so a width 9 pixels off still scores 100, and a width
            // 1000 or more pixels off scores zero or less and adds nothing.
            width = SCORE_MAX_VALUE - Math.abs(targetSize.width - width.toInt()) / SCORE_SIZE_STEP
            if (width > 0) {
                score += width
            }
        }

        // Add Height
        var height = mediaFile.height
        if (height != null) {
            height = SCORE_MAX_VALUE - Math.abs(targetSize.height - height.toInt()) / SCORE_SIZE_STEP
            if (height > 0) {
                score += height
            }
        }

        // Add bitRate
        val bitrate = mediaFile.bitrate
        if (bitrate != null) {
            val bitrateInt = SCORE_MAX_VALUE - Math.abs(targetBitrate - bitrate.toInt()) / SCORE_BITRATE_STEP
            if (bitrateInt > 0) {
                score += bitrateInt
            }
        }

        val maxBitrate = mediaFile.maxBitrate
        val minBitrate = mediaFile.minBitrate
        // A target strictly inside both bounds earns the full 100. Otherwise the term falls with
        // the distance to the bound it lies beyond; e.g. bounds 500..1000 with target 1500 gives
        // 100 - 500/50 = 90.
        if (maxBitrate != null && minBitrate != null) {
            if (maxBitrate.toInt() > targetBitrate && minBitrate.toInt() < targetBitrate) {
                score += SCORE_MAX_VALUE
            } else if (maxBitrate.toInt() < targetBitrate) {
                val bitrateInt = SCORE_MAX_VALUE - (targetBitrate - maxBitrate.toInt()) / SCORE_BITRATE_STEP
                if (bitrateInt > 0) {
                    score += bitrateInt
                }
            } else if (minBitrate.toInt() > targetBitrate) {
                val bitrateInt = SCORE_MAX_VALUE - (minBitrate.toInt() - targetBitrate) / SCORE_BITRATE_STEP
                if (bitrateInt > 0) {
                    score += bitrateInt
                }
            }
        } else if (maxBitrate != null) {
            val bitrateInt = SCORE_MAX_VALUE - Math.abs(targetBitrate - maxBitrate.toInt()) / SCORE_BITRATE_STEP
            if (bitrateInt > 0) {
                score += bitrateInt
            }
        } else if (minBitrate != null) {
            val bitrateInt = SCORE_MAX_VALUE - Math.abs(targetBitrate - minBitrate.toInt()) / SCORE_BITRATE_STEP
            if (bitrateInt > 0) {
                score += bitrateInt
            }
        }

        // Stored on the media file so getMediaFileUrlFromAd can rank files by it with maxByOrNull.
        mediaFile.score = score
    }
    //endregion

    /**
     * Getter for get all ViewableImpression from the ad and it's parent ads.
     */
    fun getAllViewableImpressionFromAd(ad: Ad): List<ViewableImpression> {
        // Takes the ad's own viewable impression, then one from each parent; addNonNull skips ads
        // that have none.
        val impressionEvents = ArrayList<ViewableImpression>()

        addNonNull(dataArray = impressionEvents, data = getViewableImpressionFromAd(ad))
        for (parentAd in ad.getParentAds()) {
            addNonNull(dataArray = impressionEvents, data = getViewableImpressionFromAd(parentAd))
        }

        return impressionEvents
    }

    /**
     * Getter for ErrorTracking from the Ad.
     */
    fun getErrorTrackingFromAd(ad: Ad): List<URL> {
        // Inline errors come first, then each parent's wrapper errors followed by the errors of
        // its loaded VAST; duplicate URLs are kept.
        val errors = ArrayList<URL>()

        ad.inLine?.error?.let {
            errors.addAll(it)
        }
        for (parentAd in ad.getParentAds()) {
            parentAd.wrapper?.error?.let {
                errors.addAll(it)
            }

            parentAd.wrapper?.loadedVast?.errors?.let {
                errors.addAll(it)
            }
        }

        return errors
    }

    /**
     * Gives an empty list, not null, when the icon or its view tracking is missing.
     */
    fun getIconViewTrackingsFromIcon(icon: Icon?): List<URL> {
        val tracking = ArrayList<URL>()

        icon?.iconViewTracking?.let {
            tracking.addAll(it)
        }

        return tracking
    }

    /**
     * Getter for get all impression events from the ad and it's parent ads.
     */
    fun getImpressionEventsFromAd(ad: Ad): List<Impression> {
        // Inline impressions come first, then those of each parent wrapper in order.
        val impressionEvents = ArrayList<Impression>()

        ad.inLine?.impression?.let {
            impressionEvents.addAll(it)
        }
        for (parentAd in ad.getParentAds()) {
            parentAd.wrapper?.impression?.let {
                impressionEvents.addAll(it)
            }
        }

        return impressionEvents
    }

    /**
     * Getter for the first linear found in the creatives available.
     */
    fun getLinearFromCreatives(creatives: List<Creative>?): Linear? {
        // Only the first creative that has a linear counts; every caller here ignores any later
        // linear.
        if (creatives != null) {
            for (creative in creatives) {
                if (creative.linear != null) {
                    Timber.d("Linear FOUND")
                    return creative.linear
                }
            }
        }
        Timber.d("Linear NOT FOUND")
        return null
    }

    /**
     * Getter for the media file from the ad
     * If several have been specified the video type and video resolution closest to the device's
     * resolution will be chosen.
     */
    fun getMediaFileUrlFromAd(ad: Ad, videoSupportedMIMEType: List<String>, targetBitrate: Int, videoSize: Size): URL? {
        Timber.d("BITRATE targetB:$targetBitrate, targetW:${videoSize.width}, targetH:${videoSize.height}")

        // Only the inline ad's creatives are searched, so wrapper media files are never
        // candidates.
        val actualLinear = getLinearFromCreatives(ad.inLine?.creatives)

        val mediaFiles = actualLinear?.mediaFiles?.mediaFile

        if (actualLinear != null && mediaFiles != null) {

            // Every file is scored first, so the filtered lists below can compare the stored
            // scores.
            mediaFiles.forEach {
                calculateAndSetScoreOfMediaFile(it, targetBitrate, videoSize)
                Timber.d("BITRATE w:${it.width}, h:${it.height}, b:${it.bitrate}, mab:${it.maxBitrate}, mib:${it.minBitrate}, t:${it.type}, score:${it.score}")
            }

            // The MIME list order is a priority: the first type with any match wins, even if a
            // file of a later type scores higher. The match is a case-insensitive substring test,
            // so "mp4" matches "video/mp4". On equal scores maxByOrNull keeps the first file. The
            // result is null when there is no linear, no media files or no match.
            for (mimeType in videoSupportedMIMEType) {

                val typeMediaFiles = mediaFiles.filter {
                    it.type?.toLowerCase()?.contains(mimeType.toLowerCase()) == true
                }

                val selected = typeMediaFiles.maxByOrNull { it.score }
                if (selected != null) {
                    Timber.d("BITRATE SELECTED w:${selected.width}, h:${selected.height}, b:${selected.bitrate}, mab:${selected.maxBitrate}, mib:${selected.minBitrate}, t:${selected.type}, score:${selected.score}")
                    return selected.url
                }
            }
        }
        Timber.d("BITRATE SELECTED w:null, h:null, b:null, mab:null, mib:null, t:null, score:null")
        return null
    }

    /**
     * Getter for the progress tracking events
     * Bool Boolean Indicates whether previous offset has passed by the player (defaults to false)
     */
    fun getProgressEventsFromAd(ad: Ad): MutableList<MutablePair<Tracking, Boolean>> {
        // Progress and creativeView events are gathered; events without an offset are dropped, and
        // each kept event starts paired with false so the player can mark it once its offset has
        // passed.
        val allProgressEvents = getTrackingEventsByTypeFromAd(
            ad,
            listOf(TrackingEventType.PROGRESS, TrackingEventType.CREATIVE_VIEW)
        )

        val progressEvents = ArrayList<MutablePair<Tracking, Boolean>>()

        for (event in allProgressEvents) {
            if (event.offset != null) {
                progressEvents.add(MutablePair(event, false))
            }
        }

        return progressEvents
    }

    /**
     * Getter for the skip offset
     */
    fun getSkipoffsetFromAd(ad: Ad): Long {
        // The inline linear's duration also resolves percentage offsets from wrappers; -1 is
        // returned when no skip offset can be found.
        val duration = getLinearFromCreatives(ad.inLine?.creatives)?.duration

        var skipoffset: Long
        // Get skip offset from inline
        skipoffset = -1
        getLinearFromCreatives(ad.inLine?.creatives)?.skipoffset?.let {
            // A percentage offset needs the duration; without one it resolves to -1.
            skipoffset = if (!it.isPercent) {
                it.offset?.toLong() ?: -1
            } else {
                if (duration != null) {
                    it.getOffsetByPercentage(duration.toLong())
                } else {
                    -1
                }
            }
        }
        // Look for soonest skip offset in wrapper
        for (parentAd in ad.getParentAds()) {
            getLinearFromCreatives(parentAd.wrapper?.creatives)?.skipoffset?.let { wrapperSkip ->
                val skipTime: Long =
                    if (wrapperSkip.isPercent) {
                        if (duration != null) {
                            wrapperSkip.getOffsetByPercentage(duration.toLong())
                        } else {
                            -1
                        }
                    } else {
                        wrapperSkip.offset?.toLong() ?: -1
                    }

                // Soonest skip time
                if (skipTime >= 0 && (skipoffset < 0 || skipoffset > skipTime)) {
                    skipoffset = skipTime
                }
            }
        }

        return skipoffset
    }

    /**
     * Get the icon if it is supported by the video player
     */
    fun getSupportedIconAndURLFromAd(ad: Ad, iconSupportedMIMEType: List<String>): Pair<Icon, URL>? {
        var iconUrl = getSupportedIconAndURLFromLinear(getLinearFromCreatives(ad.inLine?.creatives), iconSupportedMIMEType)

        // Wrapper icons are looked up only when the inline linear yields no supported icon.
        if (iconUrl == null) {
            for (parentAd in ad.getParentAds()) {
                iconUrl = getSupportedIconAndURLFromLinear(getLinearFromCreatives(parentAd.wrapper?.creatives), iconSupportedMIMEType)
            }
        }

        return iconUrl
    }

    fun getSupportedIconAndURLFromLinear(linear: Linear?, iconSupportedMIMEType: List<String>): Pair<Icon, URL>? {
        if (linear == null) {
            return null
        }

        var url: Pair<Icon, URL>? = null

        // Each later match overwrites the previous one, so the last supported static resource
        // across all icons is returned. The creative type must equal a listed MIME type exactly.
        linear.icons?.let {
            for (icon in it) {
                for (staticResource in icon.staticResource) {
                    staticResource.url?.let { resourceUrl ->
                        if (iconSupportedMIMEType.contains(staticResource.creativeType)) {
                            url = Pair(icon, resourceUrl)
                        }
                    }
                }
            }
        }

        return url
    }

    /**
     * Getter for the target bitrate
     */
    fun getTargetBitrate(context: Context?, videoSize: Size, frameRate: Double = 25.0, videoBitsPerPixel: Double = 0.1): Int {
        // Frame size times frame rate times bits per pixel, divided by 1000. Example: 1280x720 at
        // 25 fps and 0.1 gives 921600 * 25 * 0.1 / 1000 = 2304.
        val docBitRate = (videoSize.width * videoSize.height * frameRate * videoBitsPerPixel / 1000).toInt()
        Timber.d("BITRATE from doc:$docBitRate")
        // Int.MAX_VALUE means no cap; it stays when the context is null, there is no connectivity
        // service, the network is not connected, or the mobile subtype is not listed below.
        var connectionBitRate = Int.MAX_VALUE

        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (connectivityManager != null) {
            var wifi = false
            // Below API 23 Wi-Fi is read from the active NetworkInfo type; from API 23 on it is
            // read from the transports of activeNetwork.
            if (Build.VERSION.SDK_INT < 23) {
                val info: NetworkInfo? = connectivityManager.activeNetworkInfo
                if (info?.isConnected == true && info.type == ConnectivityManager.TYPE_WIFI) {
                    wifi = true
                }
            } else {
                val net = connectivityManager.activeNetwork
                if (net != null) {
                    val capabilities = connectivityManager.getNetworkCapabilities(net)
                    if (capabilities != null) {
                        wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    }
                }
            }

            // Connectedness and the mobile subtype are still read from activeNetworkInfo on every
            // API level.
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo?.isConnected == true) {
                if (wifi) {
                    // The result is the lower of the two values, so the 2304 example stays 2304 on
                    // Wi-Fi but becomes 1500 on HSPA.
                    connectionBitRate = 10000
                } else {
                    when (networkInfo.subtype) {
                        TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN ->
                            connectionBitRate = 100

                        TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B ->
                            connectionBitRate = 500

                        TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA ->
                            connectionBitRate = 1500

                        // 19 is LTE carrier aggregation, which is hidden in the SDK
                        TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN, 19 ->
                            connectionBitRate = 5000
                    }
                }
            }
        }
        Timber.d("BITRATE from connection:$connectionBitRate")
        return min(docBitRate, connectionBitRate)
    }

    /**
     * Lists are joined per type, so results are grouped in the order of the given types, each
     * group with inline events before wrapper events.
     */
    fun getTrackingEventsByTypeFromAd(ad: Ad, trackingEventTypes: List<TrackingEventType>): List<Tracking> {
        val trackingEvents = ArrayList<Tracking>()

        for (trackingEventType in trackingEventTypes) {
            trackingEvents.addAll(getTrackingEventsByTypeFromAd(ad, trackingEventType))
        }

        return trackingEvents
    }

    fun getTrackingEventsByTypeFromAd(ad: Ad, trackingEventType: TrackingEventType): List<Tracking> {
        val trackingEvents = ArrayList<Tracking>()

        // Only the first linear of the inline ad and of each wrapper is searched.
        trackingEvents.addAll(getTrackingEventsFromLinearByType(getLinearFromCreatives(ad.inLine?.creatives), trackingEventType))
        for (parentAd in ad.getParentAds()) {
            trackingEvents.addAll(getTrackingEventsFromLinearByType(getLinearFromCreatives(parentAd.wrapper?.creatives), trackingEventType))
        }

        return trackingEvents
    }

    /**
     * Getter for get all tracking events with selected type from linear
     */
    fun getTrackingEventsFromLinearByType(linear: Linear?, trackingEventType: TrackingEventType): List<Tracking> {
        // Events are kept in their original order when their type equals the requested one.
        val trackingEventList = ArrayList<Tracking>()

        linear?.trackingEvents?.let { trackingEvents ->
            for (tracking in trackingEvents) {
                if (tracking.event == trackingEventType) {
                    trackingEventList.add(tracking)
                }
            }
        }

        return trackingEventList
    }

    /**
     * Getter for Click Tracking from the Ad.
     */
    fun getVideoClickTrackingFromAd(ad: Ad): List<URLAndID> {
        // Inline click tracking comes first, then that of each parent wrapper's first linear.
        val clicks = ArrayList<URLAndID>()

        val videoClicks = getLinearFromCreatives(ad.inLine?.creatives)?.videoClicks

        videoClicks?.clickTracking?.let {
            clicks.addAll(it)
        }

        for (parentAd in ad.getParentAds()) {
            val parentVideoClicks = getLinearFromCreatives(parentAd.wrapper?.creatives)?.videoClicks

            parentVideoClicks?.clickTracking?.let {
                clicks.addAll(it)
            }
        }

        return clicks
    }

    /**
     * Check if ad is a wrapper or not and then return ViewableImpression
     */
    fun getViewableImpressionFromAd(ad: Ad): ViewableImpression? {
        // isWrapper decides which side is read; the other side is ignored even if it is set.
        return if (ad.isWrapper) {
            ad.wrapper?.viewableImpression
        } else {
            ad.inLine?.viewableImpression
        }
    }

    // Replace the macro in the URL with the given replacement.
    fun replaceMacroInURL(source: URL, macro: VastMacroType, replacement: String): URL {
        // Every occurrence of the macro text is replaced as a plain string, with no encoding of
        // the replacement; the URL constructor throws MalformedURLException if the result is not a
        // valid URL.
        val modified = source.toString().replace(macro.type, replacement)
        return URL(modified)
    }

}

/**
 * Adds [data] to [dataArray] unless it is null.
 */
@JvmName("addNonNullTo")
fun <E : Any> addNonNull(dataArray: MutableList<E>, data: E?) = dataArray.addNonNull(data)

/**
 * Returns true only when the element was added, and false for null without changing the list.
 */
fun <E : Any> MutableList<E>.addNonNull(element: E?) = if (element == null) false else add(element)

/**
 * Visibility helpers: beGone frees the view's layout space, while beInVisible hides the view but
 * keeps that space.
 */
fun View.beVisible() {
    visibility = View.VISIBLE
}
fun View.beGone() {
    visibility = View.GONE
}
fun View.beInVisible() {
    visibility = View.INVISIBLE
}
