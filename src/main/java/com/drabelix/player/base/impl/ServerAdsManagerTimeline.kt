/*
 * Takes ad breaks from a source's timeline events instead of from an ad server. load and
 * setMetadata both take the advertisement events from the metadata timeline first and fall back to
 * the source's own timeline. They convert those events to AdvertisementInfo and pass the list to
 * updateAdvertisements; unload passes an empty list. The stored source enables that fallback, so
 * setMetadata does nothing before load or after unload.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.SeekType
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.SourceTimelineEvent
import com.drabelix.player.base.SourceTimelineEventType

class ServerAdsManagerTimeline(
    callback: ServerAdsManager.Callback,
) : ServerAdsManagerBase(
    callback,
) {
    /**
     * Set by load and cleared by unload; setMetadata reads it to reach the source's own timeline.
     */
    private var source: Source? = null

    private fun extractAdvertisement(
        i: Int,
        event: SourceTimelineEvent,
    ): AdvertisementInfo? {
        if (event.type != SourceTimelineEventType.ADVERTISEMENT) {
            return null
        }
        val state = callback.state
        var start = event.start
        var end = event.end
        var skipOffset = event.skipOffset
        // Only live streams with UTC-based events are shifted; if the state has no UTC offset,
        // start, end and skip offset stay as given. Example: start 100, end 130 and offset 5
        // become 105 and 135.
        if (state.live && event.seekType == SeekType.UTC) {
            state.utcTimestampOffset?.toDouble()?.let { utcTimestampOffset ->
                start += utcTimestampOffset
                end += utcTimestampOffset
                skipOffset = skipOffset?.plus(utcTimestampOffset)
            }
        }
        return AdvertisementInfo(
            index = i,
            start = start,
            end = end,
            skipOffset = skipOffset,
            name = event.name,
            clickLink = event.clickLink,
        )
    }

    private fun extractTimeline(
        timeline: List<SourceTimelineEvent>?,
    ): List<SourceTimelineEvent>? {
        // Returns null rather than an empty list so the elvis chain in load and setMetadata moves
        // on to the other timeline when this one has no ads.
        if (timeline.isNullOrEmpty()) {
            return null
        }
        val list = timeline.filterTo(mutableListOf()) {
            it.type == SourceTimelineEventType.ADVERTISEMENT
        }
        if (list.isEmpty()) {
            return null
        }
        return list
    }

    private fun updateTimeline(
        timeline: List<SourceTimelineEvent>?,
    ) {
        // The list was already filtered to advertisements, so indexes count ads only: the first ad
        // is 0 even if other events came before it in the original timeline.
        val advertisements = timeline?.mapIndexedNotNull { i, event ->
            extractAdvertisement(i, event)
        } ?: emptyList()
        updateAdvertisements(advertisements)
    }

    override fun canLoad(
        source: Source,
    ): Boolean {
        // Any timeline event is enough to accept the source, even non-ad ones, in which case load
        // ends with an empty ad list.
        if (source.timeline.isNotEmpty()) {
            return true
        }
        val timeline = source.metadata?.timeline
        if (!timeline.isNullOrEmpty()) {
            return true
        }
        return false
    }

    override suspend fun load(
        source: Source,
    ): Source {
        this.source = source
        val timelineSource = extractTimeline(source.metadata?.timeline)
            ?: extractTimeline(source.timeline)
        updateTimeline(timelineSource)
        return source
    }

    override fun setMetadata(
        metadata: SourceMetadata,
    ) {
        val source = source ?: return
        val timelineMetadata = extractTimeline(metadata.timeline)
            ?: extractTimeline(source.timeline)
        updateTimeline(timelineMetadata)
    }

    override fun unload() {
        source = null
        updateAdvertisements(emptyList())
    }

    class Provider : ServerAdsManagerProvider {
        override fun createServerAds(
            callback: ServerAdsManager.Callback,
        ): ServerAdsManager = ServerAdsManagerTimeline(callback)
    }
}
