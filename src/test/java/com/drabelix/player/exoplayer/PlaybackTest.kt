/*
 * Loads and plays the test media through a player built by the base class and checks what the
 * player reports. One player is reused for all four manifest kinds, so each load must replace the
 * last one. The control test walks through play, pause, seek, rate change, end, stop and unload in
 * that order and then checks the collected event names. The last test checks that the source
 * authorization travels with every request that the server records.
 */
package com.drabelix.player.exoplayer

import com.drabelix.player.base.ManifestDash
import com.drabelix.player.base.ManifestHls
import com.drabelix.player.base.ManifestSmoothStreaming
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceAuthorizationHeaders
import com.drabelix.player.base.VideoMp4
import com.drabelix.testing.PlayerTestBase
import com.drabelix.testing.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class PlaybackTest : PlayerTestBase() {
    private fun source(path: String, type: MimeType) = Source { url = URI(server.url(path)); mimeType = type }

    @Test
    fun everyManifestTypeLoads() {
        val player = newPlayer()
        // Each pair is a resource path and the mime type the player must treat it as.
        for ((path, type) in listOf(
            "/media/progressive.mp4" to VideoMp4.mimeType,
            "/media/hls/index.m3u8" to ManifestHls.mimeType,
            "/media/dash/manifest.mpd" to ManifestDash.mimeType,
            "/media/ss/Manifest" to ManifestSmoothStreaming.mimeType
        )) {
            player.loadAndWait(source(path, type))
            assertNull("$path: ${player.error}", player.error)
            assertEquals(path, ReadyState.HAVE_ENOUGH_DATA, player.readyState)
            // Every stream is expected to last 6000, within 200 either way, in the player's time
            // unit.
            assertEquals(path, 6000.0, player.duration, 200.0)
            assertTrue(path, player.videoTracks.isNotEmpty())
        }
    }

    @Test
    fun playPauseSeekStopUnloadAreReported() {
        val player = newPlayer().loadAndWait(source("/media/dash/manifest.mpd", ManifestDash.mimeType))
        player.play()
        runUntil(message = "playing") { player.playing && player.currentTime > 0 }
        player.pause()
        runUntil(message = "paused") { player.paused }
        // Counting the seeked events before the seek means the wait passes only on one that
        // follows it, not on one already recorded.
        val seeks = events.count { it == "seeked" }
        player.seek(4500.0)
        runUntil(message = "seeked") { events.count { it == "seeked" } > seeks }
        // The position after the seek must be within 50 of 4500.
        assertEquals(4500.0, player.currentTime, 50.0)
        player.playbackRate = 2.0
        // A rate of 2.0 set on the player must reach the ExoPlayer instance as a float speed of 2.
        assertEquals(2f, player.exo.exoPlayer.playbackParameters.speed)
        player.play()
        runUntil(message = "ended") { player.ended }
        player.stop()
        player.unload()
        // The events list is filled by the base class's listener, which skips "state" events.
        runUntil(message = "emptied") { "emptied" in events }
        assertNull(player.state.source)
        // Each of these must have been dispatched at least once; their order and counts are not
        // checked.
        for (name in listOf("loadstart", "durationchange", "loadedmetadata", "canplay", "play", "playing", "timeupdate", "pause", "seeking", "seeked", "ended", "emptied")) {
            assertTrue("$name in $events", name in events)
        }
    }

    @Test
    fun theSourceAuthorizationGoesWithEveryRequest() {
        val player = newPlayer().loadAndWait(Source {
            url = URI(server.url("/media/dash/manifest.mpd"))
            mimeType = ManifestDash.mimeType
            authorization = SourceAuthorizationHeaders { headers["X-Auth"] = "a1"; cookies["session"] = "s 1"; query["token"] = "t1" }
        }, play = true)
        // Waiting for two chunk requests makes sure segment requests, not just the manifest, are
        // among those checked.
        runUntil(message = "media requests") { server.paths().count { it.contains("chunk") } >= 2 }
        for (request in server.requests) {
            assertEquals("a1", request.getHeader("X-Auth"))
            // The cookie value "s 1" is expected form-encoded, with the space becoming a plus.
            assertEquals("session=s+1", request.getHeader("Cookie"))
            // The token must be added as a query parameter on every URL, the manifest and the
            // segments alike.
            assertEquals("t1", request.requestUrl!!.queryParameter("token"))
        }
    }
}
