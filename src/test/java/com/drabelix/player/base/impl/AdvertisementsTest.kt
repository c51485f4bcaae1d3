/*
 * Exercises server-side ad handling on a fake Host that both the ads manager and chapters call
 * back into. Host records the names of advertisement events and the seek targets asked of it, and
 * reports a player that already has enough data. The tests check ad event order, mapping between
 * stream and content time, seeks held at an unplayed ad and resumed after it, skipping, chapter
 * times shifted by ads, and clamping by seek restrictions.
 */
package com.drabelix.player.base.impl

import android.view.ViewGroup
import com.drabelix.player.base.Ad
import com.drabelix.player.base.AdBreak
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.PlayerStateBuilder
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.SourceTimelineEvent
import com.drabelix.player.base.SourceTimelineEventType
import com.drabelix.player.base.TimeRange
import com.drabelix.player.base.TimelineEvent
import com.drabelix.player.base.TimelineEventPlayed
import com.drabelix.player.base.SeekingRestriction
import com.drabelix.player.base.SeekingRestrictions
import com.drabelix.player.base.applySeekRestriction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdvertisementsTest {
    private class Host : ServerAdsManager.Callback, ChaptersPropertyBase.Callback {
        val events = mutableListOf<String>()
        val seeks = mutableListOf<Double>()
        /**
         * Every event the property emits is recorded by name, giving the order checked in the
         * tests.
         */
        override val advertisementProperty = AdvertisementProperty(EventListener { events += it.eventName })
        override val adGroupView: ViewGroup? = null
        override val state = PlayerStateBuilder(null).apply { readyState = ReadyState.HAVE_ENOUGH_DATA }
        override val utcTimestampOffset: Double? = null
        override fun play() {}
        override fun pause() {}
        override fun seek(targetTime: Double, seekType: SeekType) { seeks += targetTime }
        override fun openUrl(url: String) {}
    }

    /**
     * Builds one break whose timeline event and start both use start, holding one empty break and
     * one empty ad.
     */
    private fun breakAt(start: Double, end: Double) = AdvertisementProperty.AdBreakInfo(
        TimelineEvent { type = SourceTimelineEventType.ADVERTISEMENT; this.start = start; this.end = end }, start,
        AdBreak {}, listOf(Ad {})
    )

    /**
     * An ad at 60–90 s with skip offset 65, then a chapter in content time 100–200; content time
     * leaves ads out, so the chapter lands 30 s later in stream time.
     */
    private val adSource = Source {
        timeline.add(SourceTimelineEvent { type = SourceTimelineEventType.ADVERTISEMENT; start = 60.0; end = 90.0; skipOffset = 65.0 })
        timeline.add(SourceTimelineEvent { name = "Part 2"; seekType = SeekType.CONTENT_TIME; start = 100.0; end = 200.0 })
    }

    @Test
    fun adStateFollowsTheBreaks() {
        val host = Host()
        val ads = host.advertisementProperty
        // Breaks at 0–10 and 50–70 put 30 s of ads before stream time 80.
        ads.scheduleAdBreaks(listOf(breakAt(0.0, 10.0), breakAt(50.0, 70.0)))
        ads.startAd(0.0)
        ads.allowSkip()
        ads.endAd(TimelineEventPlayed.SKIPPED)
        ads.startAd(50.0)
        ads.endAd(TimelineEventPlayed.PLAYED)
        assertEquals(listOf("adbreaksrescheduled", "adbreakstarted", "adstarted", "adskippable", "adskipped", "adbreakended",
            "adbreakstarted", "adstarted", "adbreakended"), host.events)
        // Stream 80 minus both breaks (10 + 20) is content 50, and with the flag set content 50
        // maps back to stream 80.
        assertEquals(50.0, ads.getContentTime(80.0), 0.0)
        assertEquals(80.0, ads.getStreamTime(50.0, true), 0.0)
    }

    @Test
    fun seekSnapsToAnUnplayedAdThenBack() = runBlocking {
        val host = Host()
        val manager = ServerAdsManagerTimeline(host)
        manager.load(adSource)
        // A seek from 0 past the unplayed ad at 60 to 120 is held at the ad's start.
        assertEquals(60.0, manager.adjustSeek(120.0), 0.0)
        host.state.currentTime = 60.0
        manager.reportSeek(0.0, 60.0)
        host.state.currentTime = 90.0
        // Reaching 90, the ad's end, resumes the held seek to 120.
        manager.reportTimeUpdate()
        assertEquals(listOf(120.0), host.seeks)
        // Seeking back before the ad sets up a second forward seek across it, now that it has
        // played.
        host.state.currentTime = 10.0
        manager.reportSeek(120.0, 10.0)
        assertEquals("a played ad no longer holds seeks", 150.0, manager.adjustSeek(150.0), 0.0)
        assertTrue(host.events.containsAll(listOf("adbreakstarted", "adstarted", "adbreakended")))
    }

    @Test
    fun skippableAdIsSkippedToTheSeekTarget() = runBlocking {
        val host = Host()
        val manager = ServerAdsManagerTimeline(host)
        manager.load(adSource)
        manager.adjustSeek(120.0)
        host.state.currentTime = 60.0
        manager.reportSeek(0.0, 60.0)
        // At 60 the ad is not yet past its skip offset of 65, so skipAd does nothing.
        manager.skipAd()
        assertEquals("not skippable before its offset", emptyList<Double>(), host.seeks)
        host.state.currentTime = 66.0
        // The time update at 66 makes the ad skippable, and skipping then jumps to the held target
        // 120.
        manager.reportTimeUpdate()
        manager.skipAd()
        assertEquals(listOf(120.0), host.seeks)
        assertTrue("adskippable" in host.events)
    }

    @Test
    fun chaptersComeInStreamTime() = runBlocking {
        val host = Host()
        host.advertisementProperty.scheduleAdBreaks(listOf(breakAt(60.0, 90.0)))
        // With a 30 s break at 60, the chapter's content times 100–200 shift to stream 130–230.
        val chapters = ChaptersPropertyTimeline.Provider().createChaptersProperty(host)
        chapters.load(adSource)
        assertEquals(listOf(TimelineEvent { name = "Part 2"; start = 130.0; end = 230.0 }), chapters.timeline)
        // Metadata set later replaces the timeline read from the source.
        chapters.setMetadata(SourceMetadata { timeline.add(SourceTimelineEvent { name = "Live"; start = 1.0; end = 2.0 }) })
        assertEquals("Live", chapters.timeline.single().name)
        // The composite wraps the timeline provider and here yields the chapter from the source's
        // metadata.
        val composite = ChaptersPropertyComposite.Provider(ChaptersPropertyTimeline.Provider()).createChaptersProperty(host)
        composite.load(Source { metadata = SourceMetadata { timeline.add(SourceTimelineEvent { name = "Meta"; start = 1.0; end = 2.0 }) } })
        assertEquals("Meta", composite.timeline.single().name)
    }

    @Test
    fun seekRestrictionsClampTargetsAndRanges() {
        // Under NO_FORWARD, a seek from 30 to 50 stays at 30 but a backward seek to 10 passes. A
        // range is cut off at the current time, and NO_SEEKING shrinks it to that time.
        val restrictions = SeekingRestrictions { contentSeek = SeekingRestriction.NO_FORWARD }
        assertEquals(30.0, applySeekRestriction(30.0, 50.0, restrictions, null, false), 0.0)
        assertEquals(10.0, applySeekRestriction(30.0, 10.0, restrictions, null, false), 0.0)
        assertEquals(TimeRange(0.0, 30.0), applySeekRestriction(30.0, TimeRange(0.0, 100.0), SeekingRestriction.NO_FORWARD))
        assertEquals(TimeRange(30.0, 30.0), applySeekRestriction(30.0, TimeRange(0.0, 100.0), SeekingRestriction.NO_SEEKING))
        val ad = Ad {}
        // With default restrictions, an ad present blocks the forward seek unless the last
        // argument is true.
        assertEquals("unskippable ads stop forward seeks", 30.0, applySeekRestriction(30.0, 50.0, SeekingRestrictions.DEFAULT, ad, false), 0.0)
        assertEquals(50.0, applySeekRestriction(30.0, 50.0, SeekingRestrictions.DEFAULT, ad, true), 0.0)
    }
}
