/*
 * Mutable bookkeeping for one ad, starting at false, 0, -1 or null; nothing in this class changes
 * it, so other code reads and sets these fields directly.
 */
package nl.telmelia.vaster.library.model

import java.net.URL
import nl.telmelia.vaster.library.MutablePair

/**
 * Playback state of one ad: which events were sent, the icon, the skip offset and the viewable
 * impression. Times are in milliseconds.
 */
class AdInfo {
    var eventSent_start = false
    var eventSent_firstQuartile = false
    var eventSent_middle = false
    var eventSent_thirdQuartile = false
    var eventSent_complete = false
    var eventSent_impressionAd = false

    /**
     * Pairs each Tracking with a Boolean flag; the list starts empty.
     */
    var progressEvents: MutableList<MutablePair<Tracking, Boolean>> = mutableListOf()

    var icon: Icon? = null
    var iconURL: URL? = null
    var iconShowed = false
    var iconShowStart = 0L
    /**
     * -1 when the icon has no duration and stays until the ad ends.
     */
    var iconShowEnd = -1L

    /**
     * -1 when the ad cannot be skipped.
     */
    var skipOffset = -1L
    /**
     * A plain flag kept apart from skipOffset; this class never derives one from the other.
     */
    var skipableNow = false

    /**
     * -1 while the ad is not being counted as viewable.
     */
    var viewableImpressionStart = -1L
    var viewableImpressionDetermined = false
    var viewableImpressionSent = false

    /**
     * Set once a reserve ad has been tried in place of another.
     */
    var isReserveUsed = false
}
