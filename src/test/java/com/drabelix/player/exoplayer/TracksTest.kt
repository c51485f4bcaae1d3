/*
 * Checks how tracks are listed and switched, and that restrictions, buffer tweaks and preload mode
 * set before load take effect. The DASH source carries an extra Dutch WebVTT track. The text track
 * list therefore holds it beside an empty-kind entry that turns subtitles off. Track changes are
 * asserted in two ways: through the selected track the player reports, and through which segment
 * or subtitle files the server was asked for.
 */
package com.drabelix.player.exoplayer

import com.drabelix.player.base.AbrStrategy
import com.drabelix.player.base.ManifestDash
import com.drabelix.player.base.PerformanceTweaks
import com.drabelix.player.base.PreloadMode
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceTextTrack
import com.drabelix.player.base.SubtitleVtt
import com.drabelix.player.base.TrackKind
import com.drabelix.player.base.TrackRestrictions
import com.drabelix.testing.PlayerTestBase
import com.drabelix.testing.runUntil
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class TracksTest : PlayerTestBase() {
    private fun dashWithSubtitles() = Source {
        url = URI(server.url("/media/dash/manifest.mpd"))
        mimeType = ManifestDash.mimeType
        textTracks.add(SourceTextTrack { language = "nl"; label = "Nederlands"; url = URI(server.url("/media/subs_nl.vtt")); mimeType = SubtitleVtt.mimeType })
    }

    @Test
    fun tracksAreListedAndSelected() {
        val player = newPlayer().loadAndWait(dashWithSubtitles(), play = true)
        assertEquals(1, player.videoTracks.size)
        // The audio tracks are expected in this order, English first.
        assertEquals(listOf("en", "nl"), player.audioTracks.map { it.language })
        val dutch = player.audioTracks.single { it.language == "nl" }
        player.audioTrack = dutch
        runUntil(message = "Dutch audio") { player.selectedAudioTrack?.language == "nl" }
        // Requests for chunk-stream2 segments show that the switch reached the loader, not just
        // the reported selection.
        runUntil(message = "Dutch audio segments") { server.paths().any { it.contains("chunk-stream2") } }

        val subtitles = player.textTracks.single { it.language == "nl" }
        player.textTrack = subtitles
        runUntil(message = "subtitles on") { player.selectedTextTrack?.language == "nl" }
        assertTrue("/media/subs_nl.vtt" in server.paths())
        // Selecting the EMPTY-kind track is how subtitles are turned off.
        player.textTrack = player.textTracks.single { it.kind == TrackKind.EMPTY }
        // Any selection other than Dutch counts as off, so a null selection passes too.
        runUntil(message = "subtitles off") { player.selectedTextTrack?.language != "nl" }
        assertTrue("addaudiotrack" in events && "addtexttrack" in events && "changeaudiotrack" in events)
    }

    @Test
    fun restrictionsTweaksAndPreloadApply() {
        val player = newPlayer()
        // With METADATA preload, loading is expected to fetch metadata without buffering media
        // ahead of play.
        player.preloadMode = PreloadMode.METADATA
        // The audio language nl in the restrictions must make Dutch the selected audio without an
        // explicit choice.
        player.trackRestrictions = TrackRestrictions.Builder().apply { audioLanguage = "nl"; abrStrategy = AbrStrategy.QUALITY }.build()
        player.performanceTweaks = PerformanceTweaks { aheadBuffer = 1_000.0 }
        player.source = dashWithSubtitles()
        player.load()
        runUntil(message = "metadata") { player.duration > 0 }
        // Two seconds of looper time pass without play, giving the player the chance to fetch more
        // if preload allowed it.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        // The segment ending -00003 must not have been fetched before play.
        assertFalse("only the minimum buffer before play", server.paths().any { it.endsWith("-00003.m4s") })
        player.play()
        runUntil(message = "playing") { player.playing }
        assertEquals("nl", player.selectedAudioTrack?.language)
        runUntil(message = "ended") { player.ended }
        assertNull(player.error)
    }
}
