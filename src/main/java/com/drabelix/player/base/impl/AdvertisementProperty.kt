/*
 * Tracks the scheduled ad breaks and which ad is playing, and turns changes into player events.
 * scheduleAdBreaks, startAd, endAd and allowSkip update either the stored break list or the active
 * break and ad indices, then call reportUpdates. reportUpdates compares the active indices with
 * the ones listeners last heard about and emits the rescheduled, break start and end, ad start,
 * skippable and skipped events for the difference. The public timeline and adBreaks lists are
 * copied from the stored infos only after a reschedule, and getContentTime and getStreamTime use
 * that timeline to map between stream and content positions.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Ad
import com.drabelix.player.base.AdBreak
import com.drabelix.player.base.AdBreakEndedEvent
import com.drabelix.player.base.AdBreakStartedEvent
import com.drabelix.player.base.AdBreaksRescheduledEvent
import com.drabelix.player.base.AdSkippableEvent
import com.drabelix.player.base.AdSkippedEvent
import com.drabelix.player.base.AdStartedEvent
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.TimelineEvent
import com.drabelix.player.base.TimelineEventPlayed
import com.drabelix.player.base.buildUpon
import com.drabelix.player.base.logger

class AdvertisementProperty(private val events: EventListener) {
    /**
     * Per-break record: start is the key startAd matches against, while mergeAdBreaks overwrites
     * timeline, adBreak and ads and can only raise canSkip.
     */
    data class AdBreakInfo(
        var timeline: TimelineEvent,
        val start: Double = 0.0,
        var adBreak: AdBreak? = null,
        var ads: List<Ad> = emptyList(),
        var canSkip: Boolean = false
    )

    var canSkipAd: Boolean = false
        private set
    var currentAd: Ad? = null
        private set
    var currentAdBreak: AdBreak? = null
        private set

    private var adBreakInfos: MutableList<AdBreakInfo> = ArrayList()
    /**
     * Both active indices are -1 while no ad plays; endAd resets them to -1.
     */
    private var activeAdIndex: Int = -1
    private var activeBreakIndex: Int = -1
    private var lastBreakSkipped: Boolean = false
    /**
     * The reported indices hold what listeners were last told, so reportUpdates emits only
     * differences.
     */
    private var reportedAdIndex: Int = -1
    private var reportedBreakIndex: Int = -1
    private var reportedTimeline = false

    var timeline: List<TimelineEvent> = emptyList()
        private set
    /**
     * Start time of each timeline event, refreshed together with timeline.
     */
    var adBreaks: List<Double> = emptyList()
        private set

    /**
     * Reuses the stored info object when one exists, keeping its start, so canSkip is sticky: a
     * skippable source or a SKIPPED timeline turns it true, but nothing turns it back to false.
     */
    private fun mergeAdBreaks(index: Int, target: AdBreakInfo?, source: AdBreakInfo): AdBreakInfo {
        return if (target == null) {
            source
        } else {
            target.timeline = source.timeline
            target.adBreak = source.adBreak?.withPosition(index, source.start)
            target.ads = source.ads
            if (source.timeline.played == TimelineEventPlayed.SKIPPED || source.canSkip) {
                target.canSkip = true
            }
            target
        }
    }

    private fun reportUpdates() {
        // scheduleAdBreaks clears reportedTimeline only when the timeline changed, so these lists
        // are rebuilt only then.
        if (!reportedTimeline) {
            timeline = adBreakInfos.map { it.timeline }
            adBreaks = adBreakInfos.map { it.timeline.start }
            events.onEvent(AdBreaksRescheduledEvent())
            reportedTimeline = true
        }

        // A reported break is no longer active, including -1 after endAd: clear the current state
        // and emit AdSkipped, if endAd marked the break SKIPPED, before AdBreakEnded.
        if (reportedBreakIndex >= 0 && activeBreakIndex != reportedBreakIndex) {
            reportedBreakIndex = -1
            reportedAdIndex = -1
            canSkipAd = false
            currentAd = null
            currentAdBreak = null
            if (lastBreakSkipped) {
                lastBreakSkipped = false
                events.onEvent(AdSkippedEvent())
            }
            events.onEvent(AdBreakEndedEvent())
        }

        val adBreakInfo = adBreakInfos.getOrNull(activeBreakIndex)
        if (adBreakInfo == null) {
            if (activeBreakIndex >= 0) {
                logger.d("Unprepared ad break $activeBreakIndex")
            }
            return
        }
        val ad = adBreakInfo.ads.getOrNull(activeAdIndex)
        if (ad == null) {
            if (activeAdIndex >= 0) {
                logger.d("Unprepared ad $activeAdIndex (group $activeBreakIndex)")
            }
            return
        }
        val canSkip = adBreakInfo.canSkip
        val event: Event
        // Example: startAd(30.0, 0) with nothing reported gives AdBreakStarted then AdStarted;
        // startAd(30.0, 1) then gives only AdStarted; allowSkip then gives AdSkippable.
        if (reportedBreakIndex < 0) {
            currentAd = ad
            currentAdBreak = adBreakInfo.adBreak
            canSkipAd = canSkip
            reportedBreakIndex = activeBreakIndex
            reportedAdIndex = activeAdIndex
            events.onEvent(AdBreakStartedEvent())
            event = AdStartedEvent()
        } else if (reportedAdIndex != activeAdIndex) {
            currentAd = ad
            canSkipAd = canSkip
            reportedAdIndex = activeAdIndex
            event = AdStartedEvent()
        } else {
            // The same ad is still active, so only a change of canSkip produces an event.
            if (canSkipAd == canSkip) {
                return
            }
            canSkipAd = canSkip
            event = AdSkippableEvent()
        }
        events.onEvent(event)
    }

    /**
     * True when the count differs or any timeline event at the same index is unequal; changes to
     * ads, adBreak or canSkip alone do not count.
     */
    private fun timelineRescheduled(infos: List<AdBreakInfo>): Boolean {
        return if (infos.size != adBreakInfos.size) {
            true
        } else {
            infos
                .mapIndexed { index, info -> Pair(index, info) }
                .filter { (index, info) -> adBreakInfos[index].timeline != info.timeline }
                .any()
        }
    }

    /**
     * Returns this unchanged when index and offset already match, otherwise a rebuilt copy.
     */
    private fun AdBreak.withPosition(index: Int, start: Double): AdBreak = when {
        adBreakIndex == index && adBreakOffset == start -> this

        else -> buildUpon {
            adBreakIndex = index
            adBreakOffset = start
        }
    }

    fun allowSkip() {
        // This does nothing without an active break or when the break is already skippable.
        if (activeBreakIndex < 0) {
            return
        }
        val adBreakInfo = adBreakInfos[activeBreakIndex]
        if (adBreakInfo.canSkip) {
            return
        }

        adBreakInfo.canSkip = true
        reportUpdates()
    }

    fun endAd(played: TimelineEventPlayed? = null) {
        if (activeBreakIndex >= 0 && activeBreakIndex < adBreakInfos.size) {
            adBreakInfos[activeBreakIndex].also { info ->
                if (played != null) {
                    info.timeline = info.timeline.withPlayed(played)
                    if (played == TimelineEventPlayed.SKIPPED) {
                        // Reported once, with the end of this break.
                        lastBreakSkipped = true
                    }
                }
            }
        }

        activeAdIndex = -1
        activeBreakIndex = -1
        reportUpdates()
    }

    /**
     * Subtracts the full length of each event ending at or before currentTime and the elapsed part
     * of one in progress; with events 10–40 and 100–130, 120 becomes 120 - 30 - 20 = 70.
     */
    fun getContentTime(currentTime: Double): Double {
        var adjustedTime = currentTime
        timeline.forEach { event ->
            if (event.end <= currentTime) {
                adjustedTime -= (event.end - event.start)
            } else if (event.start <= currentTime) {
                adjustedTime -= (currentTime - event.start)
            }
        }
        return adjustedTime
    }

    /**
     * Adds the length of each event starting before the running time, which grows as it goes, so
     * events are taken in list order; with events 10–40 and 100–130, content 70 gives 100, or 130
     * when afterAd is true.
     */
    fun getStreamTime(contentTime: Double, afterAd: Boolean): Double {
        var adjustedTime = contentTime
        timeline.forEach { event ->
            if (event.start < adjustedTime || (event.start == adjustedTime && afterAd)) {
                adjustedTime += (event.end - event.start)
            }
        }
        return adjustedTime
    }

    fun scheduleAdBreaks(infos: List<AdBreakInfo>) {
        // This must run before the merge so that the new infos are compared against the old list.
        val timelineRescheduled = timelineRescheduled(infos)
        if (timelineRescheduled) {
            reportedTimeline = false
        }
        adBreakInfos =
            infos.mapIndexed { index, info -> mergeAdBreaks(index, adBreakInfos.getOrNull(index), info) }.toMutableList()
        reportUpdates()
    }

    fun startAd(start: Double, adIndex: Int = 0, adBreakInfo: AdBreakInfo? = null) {
        // The match uses exact Double equality; for an unknown start the method returns without
        // reporting anything.
        activeBreakIndex = adBreakInfos.indexOfFirst { info -> info.start == start }
        if (activeBreakIndex < 0) {
            return
        }
        val storedAdBreakInfo = adBreakInfos[activeBreakIndex]
        if (adBreakInfo != null) {
            adBreakInfos[activeBreakIndex] = mergeAdBreaks(activeBreakIndex, storedAdBreakInfo, adBreakInfo)
        }

        // adIndex is not range-checked here; reportUpdates logs it and emits nothing if the break
        // has no such ad.
        activeAdIndex = adIndex
        reportUpdates()
    }
}
