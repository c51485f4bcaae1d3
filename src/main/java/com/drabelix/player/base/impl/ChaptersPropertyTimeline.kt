/*
 * Builds the chapter list from a source's timeline events, skipping advertisements and moving each
 * event's start and end onto the stream timeline. load keeps the source and prefers the metadata
 * timeline over the source's own. setMetadata makes the same choice using the new metadata.
 * reportTimeline recomputes from the kept events, so later changes in the callback's advertisement
 * property or UTC offset take effect. unload clears all three fields.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.SeekType
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.SourceTimelineEvent
import com.drabelix.player.base.SourceTimelineEventType
import com.drabelix.player.base.TimelineEvent

internal class ChaptersPropertyTimeline(private val callback: ChaptersPropertyBase.Callback) : ChaptersPropertyBase {

    class Provider : ChaptersPropertyProvider {
        override fun createChaptersProperty(callback: ChaptersPropertyBase.Callback): ChaptersPropertyBase {
            return ChaptersPropertyTimeline(callback)
        }
    }

    private var source: Source? = null
    private var sourceTimeline: List<SourceTimelineEvent> = emptyList()
    private var timelineEvents: List<TimelineEvent> = emptyList()

    private fun extractChapter(sourceEvent: SourceTimelineEvent): TimelineEvent? {
        if (sourceEvent.type == SourceTimelineEventType.ADVERTISEMENT) {
            return null
        }
        var start = sourceEvent.start
        var end = sourceEvent.end
        when (sourceEvent.seekType) {
            // Content times are mapped through the advertisement property, with start passing true
            // and end passing false to getStreamTime.
            SeekType.CONTENT_TIME -> {
                start = callback.advertisementProperty.getStreamTime(start, true)
                end = callback.advertisementProperty.getStreamTime(end, false)
            }
            SeekType.UTC -> {
                // UTC times are shifted back by the offset; for example, offset 1000 turns start
                // 1500 into 500. A null offset leaves them unchanged, and any other seek type
                // passes through as is.
                callback.utcTimestampOffset?.toDouble()?.let {
                    start -= it
                    end -= it
                }
            }
            else -> {
            }
        }
        return TimelineEvent.Builder().apply {
            type = sourceEvent.type
            name = sourceEvent.name
            this.start = start
            this.end = end
        }.build()
    }

    /**
     * Returns null when the list is null, empty, or holds only advertisements, so the caller's ?:
     * falls back to the other timeline. For example, a metadata timeline made only of ads leads to
     * source.timeline being used.
     */
    private fun extractTimeline(timeline: List<SourceTimelineEvent>?): List<SourceTimelineEvent>? {
        if (timeline.isNullOrEmpty()) {
            return null
        }
        return timeline.filterNot { it.type == SourceTimelineEventType.ADVERTISEMENT }.takeIf { it.isNotEmpty() }
    }

    private fun update() {
        timelineEvents = sourceTimeline.mapNotNull { extractChapter(it) }
    }

    private fun updateTimeline(timeline: List<SourceTimelineEvent>?) {
        sourceTimeline = timeline.orEmpty()
        update()
    }

    /**
     * Advertisements count here, so a source whose events are all ads still loads and yields an
     * empty chapter list.
     */
    override fun canLoad(source: Source): Boolean = source.timeline.isNotEmpty() || !source.metadata?.timeline.isNullOrEmpty()

    override val timeline: List<TimelineEvent>
        get() = timelineEvents

    override suspend fun load(source: Source) {
        this.source = source
        updateTimeline(extractTimeline(source.metadata?.timeline) ?: extractTimeline(source.timeline))
    }

    override fun reportTimeline() {
        update()
    }

    override fun setMetadata(metadata: SourceMetadata) {
        // Ignored before load and after unload, because no source is kept then.
        val source = source ?: return
        updateTimeline(extractTimeline(metadata.timeline) ?: extractTimeline(source.timeline))
    }

    override fun unload() {
        source = null
        sourceTimeline = emptyList()
        timelineEvents = emptyList()
    }
}
