/*
 * Tracks server-inserted ad intervals on the media timeline and follows the playhead through them.
 * On each time update it marks ads as playing, played or skipped, and republishes them as
 * single-ad breaks through callback.advertisementProperty. Forward seeks may be redirected to an
 * ad according to the player's seeking restrictions, with the original target remembered so the
 * player jumps there once that ad is left. Subclasses feed intervals in through
 * updateAdvertisements, and the class keeps adBreakInfos index-aligned with advertisements.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Ad
import com.drabelix.player.base.AdBreak
import com.drabelix.player.base.AdvertisementSelection
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.SourceTimelineEventType
import com.drabelix.player.base.TimelineEvent
import com.drabelix.player.base.TimelineEventPlayed
import java.net.URI

abstract class ServerAdsManagerBase(
    protected val callback: ServerAdsManager.Callback
) : ServerAdsManager {
    /**
     * One ad occupying the half-open range start to end on the media timeline; the var fields are
     * session playback state, which carryOverState keeps when upstream data is refreshed.
     */
    class AdvertisementInfo(
        val index: Int = 0,
        val start: Double = 0.0,
        val end: Double = 0.0,
        val skipOffset: Double? = null,
        val name: String? = null,
        val clickLink: URI? = null,
        val embeddedUi: Boolean = false,
        var wasSkipped: Boolean = false,
        var wasPlayed: Boolean = false,
        var isPlaying: Boolean = false,
        var currentTime: Double = Double.NaN,
    ) {
        /**
         * Only timing, skip offset and name count, so the `!=` checks in reportTimeUpdate treat
         * two entries with these equal as the same ad, whatever their index, link or flags.
         */
        override fun equals(other: Any?): Boolean {
            if (other is AdvertisementInfo) return (
                start == other.start &&
                end == other.end &&
                skipOffset == other.skipOffset &&
                name == other.name
            )
            return false
        }

        /**
         * Hashing start alone stays consistent with equals, because equal ads always share start.
         */
        override fun hashCode(): Int = start.hashCode()

        @Suppress("MemberVisibilityCanBePrivate")
        val canSkipAd: Boolean
            get() = when {
                wasSkipped || wasPlayed -> true
                isPlaying && !currentTime.isInfinite() && !currentTime.isNaN() && skipOffset != null && skipOffset <= currentTime -> true
                else -> false
            }

        val played: TimelineEventPlayed
            get() = when {
                isPlaying -> if (canSkipAd) TimelineEventPlayed.PLAYING_SKIPPABLE else TimelineEventPlayed.PLAYING_UNSKIPPABLE
                wasPlayed -> TimelineEventPlayed.PLAYED
                wasSkipped -> TimelineEventPlayed.SKIPPED
                else -> TimelineEventPlayed.UNPLAYED
            }
    }

    // State
    private val advertisements = mutableListOf<AdvertisementInfo>()
    /**
     * Parallel to advertisements, index for index; reportTimeUpdate throws if the sizes differ.
     */
    private val adBreakInfos = mutableListOf<AdvertisementProperty.AdBreakInfo>()
    /**
     * Set by seeks and read once by the next reportTimeUpdate, so an ad left by seeking counts as
     * skipped.
     */
    private var hasSeeked = false
    /**
     * Decides whether an ad left by reaching its end counts as played (true) or skipped (false).
     */
    private var continuousPlayback= true
    /**
     * Starts at -1 so the first update can be recognised; holds NaN while nothing is loaded.
     */
    private var previousTime = -1.0
    private var activeAdvertisementIndex = -1
    private var activeAdvertisement: AdvertisementInfo? = null
    /**
     * Makes the next reportTimeUpdate run even when the time has not changed, after the ad list
     * has grown or shrunk.
     */
    private var forceUpdate = true
    private var shouldSnapback = false
    /**
     * The seek target that was redirected to an ad; the player is sent here once that ad is left
     * or skipped.
     */
    private var snapbackTime: Double? = null

    /**
     * A timeline position paired with the ad containing it, or null when it lies outside every ad.
     */
    class SeekAdjustment(
        val time: Double,
        val advertisement: AdvertisementInfo?,
    )

    /**
    Given a start and target time, along with advertisements scheduled in between,
    determines the time this seek should actually be snapped to.
     */
    fun adjustSeek(from: SeekAdjustment, to: SeekAdjustment, over: List<AdvertisementInfo>): Double {
        // If seeking backwards, we can just allow it
        if (to.time <= from.time) {
            return to.time
        }

        /**
         * Restrictions are read from the player state on every call, so they may change between
         * seeks.
         */
        val advertisementFilter = callback.state.seekingRestrictions.advertisementFilter
        val advertisementSelection = callback.state.seekingRestrictions.advertisementSelection

        // Aggregate all ads in the range, made up of:
        // 1) from
        // 2) all over
        // 3) to
        val ads = buildList {
            from.advertisement?.let { add(it) }
            addAll(over)
            to.advertisement?.let { add(it) }
        }

        fun applyFilter(filter: TimelineEventPlayed, played: TimelineEventPlayed?): Boolean {
            // Ads without a played state never match
            if (played == null) return false
            // PLAYED considers every ad
            if (filter == TimelineEventPlayed.PLAYED) return true
            // SKIPPED considers all ads that were not played
            if (filter == TimelineEventPlayed.SKIPPED) return played != TimelineEventPlayed.PLAYED
            // Otherwise only ads that are unplayed or playing unskippable are considered
            return played != TimelineEventPlayed.PLAYED &&
                played != TimelineEventPlayed.SKIPPED &&
                played != TimelineEventPlayed.PLAYING_SKIPPABLE
        }

        /**
         * NONE turns snapping off, ALL picks the earliest candidate (from, then over in list
         * order, then to), and any other selection picks the last one.
         */
        fun applySelection(selection: AdvertisementSelection, options: List<AdvertisementInfo>): AdvertisementInfo? = when (selection) {
            AdvertisementSelection.NONE -> null
            AdvertisementSelection.ALL -> options.firstOrNull()
            else -> options.lastOrNull()
        }

        // Select based on filter and selection
        val selected = applySelection(advertisementSelection, ads.filter { ad -> applyFilter(advertisementFilter, ad.played) })
        if (selected == null) return to.time
        /**
         * If the chosen ad is the one playback is already in, the seek is cancelled by staying at
         * the current time; otherwise playback jumps to that ad's start.
         */
        if (selected == from.advertisement) return from.time
        return selected.start
    }

    override fun adjustSeek(time: Double): Double {
        val currentTime = callback.state.currentTime
        // Returns early without touching any seek state.
        if (currentTime == time) return time

        // findLast means overlapping ads resolve to the later-listed one.
        val fromAdvertisement = advertisements.findLast { currentTime >= it.start && currentTime < it.end }
        val targetAdvertisement = advertisements.findLast { time >= it.start && time < it.end }
        // Any ad that starts at or before the target and ends at or after the current time.
        val advertisementsOver = advertisements.filter { it.start <= time && currentTime <= it.end }

        // Example: at 10 seeking to 60 past an unplayed ad 30-40, with an unskippable-only filter
        // and ALL selection, gives 30.
        val actualTime = adjustSeek(
            SeekAdjustment(currentTime, fromAdvertisement),
            SeekAdjustment(time, targetAdvertisement),
            advertisementsOver,
        )

        // An unchanged target is a real jump, so any pending snapback is dropped and the ad being
        // left will count as skipped. A redirected seek instead stores the target and keeps
        // continuousPlayback, so the ad it lands in is counted as played at its end.
        if (actualTime == time) {
            snapbackTime = null
            hasSeeked = true
            continuousPlayback = false
        } else if (time != currentTime) {
            snapbackTime = time
            continuousPlayback = true
        }
        return actualTime
    }

    override fun reportSeek(from: Double, to: Double) {
        // Always set, so any ad left by this seek is marked skipped in the update that follows at
        // once.
        hasSeeked = true
        reportTimeUpdate()
    }

    /**
     * Map advertisement to an AdBreakInfo
     */
    protected fun toAdBreakInfo(advertisement: AdvertisementInfo): AdvertisementProperty.AdBreakInfo {
        val skipOffset = advertisement.skipOffset
        val skippable = advertisement.canSkipAd
        val offset = advertisement.start
        
        // Create timeline event
        val timelineEvent = TimelineEvent.Builder().apply {
            type = SourceTimelineEventType.ADVERTISEMENT
            start = advertisement.start
            end = advertisement.end
            name = advertisement.name
            played = advertisement.played
        }.build()

        // Create adpod
        val adPod = AdBreak.Builder().apply {
            adBreakIndex = advertisement.index
            adBreakOffset = advertisement.start
            totalAds = 1
        }.build()

        // Create ad
        val ad = Ad.Builder().apply {
            inStreamAdvertisement = true
            adBreakIndex = advertisement.index
            duration = advertisement.end - advertisement.start
            adPosition = 0
            this.skipOffset = skipOffset
            title = advertisement.name
            clickLink = advertisement.clickLink
            embeddedUi = advertisement.embeddedUi
        }.build()

        // Create adbreak info
        return AdvertisementProperty.AdBreakInfo(timelineEvent, offset, adPod, listOf(ad), skippable)
    }

    /**
     * Mutates and returns newInfo, so the upstream objects become the stored ones and the old ones
     * are dropped.
     */
    protected fun carryOverState(oldInfo: AdvertisementInfo, newInfo: AdvertisementInfo): AdvertisementInfo {
        newInfo.wasPlayed = oldInfo.wasPlayed
        newInfo.wasSkipped = oldInfo.wasSkipped
        newInfo.isPlaying = oldInfo.isPlaying
        newInfo.currentTime = oldInfo.currentTime
        return newInfo
    }

    /**
     * Ads are matched by position, not by equals. Example: with three stored and two given, index
     * 2 is cut from both lists, and indices 0 and 1 are replaced with their state kept.
     */
    protected fun updateAdvertisements(advertisements: List<AdvertisementInfo>) {
        // Check if there's a removal of advertisements
        if (this.advertisements.size > advertisements.size) {
            this.advertisements.subList(advertisements.size, this.advertisements.size).clear()
            this.adBreakInfos.subList(advertisements.size, this.adBreakInfos.size).clear()
            forceUpdate = true
        }
        // Merge in new advertisements (and update possible changes to upstream)
        for (index in advertisements.indices) {
            if (index < this.advertisements.size) {
                this.advertisements[index] = carryOverState(this.advertisements[index], advertisements[index])
                this.adBreakInfos[index] = toAdBreakInfo(this.advertisements[index])
            } else {
                this.advertisements.add(advertisements[index])
                this.adBreakInfos.add(toAdBreakInfo(advertisements[index]))
                forceUpdate = true
            }
        }
        // Publishes the changed schedule and re-evaluates the active ad at once.
        reportTimeUpdate()
    }

    /**
     * The no-op hooks here may be overridden by subclasses.
     */
    override fun reportTimedMetadata(type: String, value: String) {}

    override fun reportPause() {}

    override fun reportResume() {}

    /**
     * Drives all ad state from the playhead: it finds which ad contains the current time, updates
     * the ad left and the ad entered, rebuilds their break infos, republishes the schedule, starts
     * or ends the ad in the UI, and performs any pending snapback seek.
     */
    override fun reportTimeUpdate() {
        val state = callback.state
        val previousTime = this.previousTime
        // While nothing is loaded the time is NaN, which matches no ad and never equals itself, so
        // the early exit below does not apply.
        val currentTime = if (state.readyState == ReadyState.HAVE_NOTHING) Double.NaN else state.currentTime

        // Exit early if time hasn't changed and no update is forced
        if (previousTime == currentTime && !forceUpdate) return

        // Determine current and new advertisement
        val previousAdvertisementIndex = activeAdvertisementIndex
        // Picks the first listed ad containing the time, or -1.
        val newAdvertisementIndex = advertisements.indexOfFirst { currentTime >= it.start && currentTime < it.end }
        // If the list shrank past the old index, the remembered object is used so the ad being
        // left can still be closed.
        val previousAdvertisement = advertisements.getOrElse(previousAdvertisementIndex) {
            if (previousAdvertisementIndex < 0) null
            else activeAdvertisement
        }
        val newAdvertisement = advertisements.getOrNull(newAdvertisementIndex)
        // Snapshotted before the reset below, because the flags are cleared for the next call.
        val wasSeeking = hasSeeked
        val snapbackTime = this.snapbackTime

        // Advertisement state transformation
        forceUpdate = false
        shouldSnapback = false
        activeAdvertisementIndex = newAdvertisementIndex
        activeAdvertisement = newAdvertisement
        hasSeeked = false
        this.previousTime = currentTime

        // On the first update of a session, mark as continuousPlayback
        if (previousTime < 0) {
            continuousPlayback = true
        }

        // Handle state updates for previous advertisement (stop playing or potentially skipped)
        if (previousAdvertisement != null) {
            previousAdvertisement.currentTime = currentTime
            if (newAdvertisement != previousAdvertisement) {
                previousAdvertisement.isPlaying = false
                if (!wasSeeking) {
                    if (currentTime >= previousAdvertisement.end) {
                        if (continuousPlayback) {
                            previousAdvertisement.wasPlayed = true
                        } else {
                            previousAdvertisement.wasSkipped = true
                        }
                    }
                } else {
                    previousAdvertisement.wasSkipped = true
                }
            }

            // Should we snap back to the originally requested seek position after the ad?
            if (newAdvertisement == null) {
                // Example: snapbackTime 60 and leaving ad 30-40 triggers the seek to 60 below; a
                // target of 35 inside the ad does not.
                shouldSnapback = snapbackTime != null && snapbackTime > previousAdvertisement.end
            }
        }

        // Handle state updates for current advertisement (start playing)
        if (newAdvertisement != null && newAdvertisement != previousAdvertisement) {
            newAdvertisement.currentTime = currentTime
            newAdvertisement.isPlaying = true

            // Entering an advertisement without seeking keeps continuous playback
            if (!wasSeeking) {
                continuousPlayback = true
            }
        }

        // Ensure scheduled ad-breaks are up-to-date,
        // we only update those that have changed.
        if (adBreakInfos.size != advertisements.size) throw IllegalStateException("Advertisements data not in sync!")
        // Only the ads whose flags may have changed are rebuilt.
        if (previousAdvertisementIndex in 0 until adBreakInfos.size) {
            adBreakInfos[previousAdvertisementIndex] = toAdBreakInfo(advertisements[previousAdvertisementIndex])
        }
        if (newAdvertisementIndex in 0 until adBreakInfos.size && newAdvertisementIndex != previousAdvertisementIndex) {
            adBreakInfos[newAdvertisementIndex] = toAdBreakInfo(advertisements[newAdvertisementIndex])
        }

        // The full schedule is republished on every update that gets past the early exit.
        callback.advertisementProperty.scheduleAdBreaks(adBreakInfos)

        // Start/end ads in UI when a transition occurs
        if (previousAdvertisement != null && newAdvertisement != previousAdvertisement) {
            callback.advertisementProperty.endAd()
        }
        if (newAdvertisement != null && newAdvertisement != previousAdvertisement) {
            callback.advertisementProperty.startAd(newAdvertisement.start)
        }
        // Repeated on every update while the ad stays skippable, not only on the transition.
        if (newAdvertisement != null && newAdvertisement.canSkipAd) {
            callback.advertisementProperty.allowSkip()
        }

        // Seek to the originally requested position once the advertisement the seek was snapped to has been left
        if (shouldSnapback && snapbackTime != null) {
            this.snapbackTime = null
            callback.seek(snapbackTime, SeekType.CURRENT_TIME)
        }

    }

    override fun reportEnded() {}

    override fun skipAd() {
        // Acts only on the ad the last time update found active.
        val ad = advertisements.getOrNull(activeAdvertisementIndex) ?: return
        if (!ad.canSkipAd) return
        ad.wasSkipped = true

        // After skipping, continue to the originally requested seek position if it lies ahead
        val snapbackTime = this.snapbackTime
        // Example: skipping ad 30-40 at 35 with snapbackTime 60 seeks to 60; with no snapback it
        // seeks to 40.
        if (snapbackTime != null && snapbackTime > previousTime) {
            this.snapbackTime = null
            callback.seek(snapbackTime, SeekType.CURRENT_TIME)
        } else {
            callback.seek(ad.end, SeekType.CURRENT_TIME)
        }
    }

    override fun clickAd() {
        val ad = advertisements.getOrNull(activeAdvertisementIndex) ?: return
        // Ads without a click link ignore clicks.
        val clickLink = ad.clickLink ?: return
        callback.openUrl(clickLink.toString())
    }
}
