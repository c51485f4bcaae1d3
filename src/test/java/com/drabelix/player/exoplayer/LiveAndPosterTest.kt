/*
 * Plays live and event HLS playlists generated from the wall clock to check timeshift and UTC
 * seeking, the reported playback rate, the live window and recovery after the window jumps ahead;
 * it also checks that a DASH source's poster shows until playback starts. The live route rebuilds
 * its playlist on every request, so reloads slide with real time. The factory swaps in a live
 * speed control whose speed the test sets, and skippedMs is shared between the test thread and the
 * thread that serves the playlist.
 */
package com.drabelix.player.exoplayer

import android.content.Context
import android.view.View
import com.google.android.exoplayer2.DefaultLivePlaybackSpeedControl
import com.google.android.exoplayer2.LivePlaybackSpeedControl
import com.drabelix.player.base.ManifestDash
import com.drabelix.player.base.ManifestHls
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourcePoster
import com.drabelix.testing.PlayerTestBase
import com.drabelix.testing.runUntil
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LiveAndPosterTest : PlayerTestBase() {
    /**
     * The stream's timeline starts a minute before the test, so segments already exist at the
     * first request.
     */
    private val start = System.currentTimeMillis() - 60_000
    /**
     * Written by the test and read when the server builds the playlist, hence volatile.
     */
    @Volatile private var skippedMs = 0L

    /** A live HLS playlist of the last four 2 s segments, sliding with the clock. */
    private fun livePlaylist(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Skipping renumbers the segments, so the sequence jumps ahead while the times stay true.
        val base = start - skippedMs
        // The newest segment index is the number of whole 2 s periods since base; for example, 60
        // 000 ms after start with nothing skipped, last is 30 and first is 27.
        val last = (System.currentTimeMillis() - base) / 2000
        val first = last - 3
        return buildString {
            // Every segment is preceded by a discontinuity, so the discontinuity sequence equals
            // the first media sequence and stays consistent as the window slides.
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:$first\n#EXT-X-DISCONTINUITY-SEQUENCE:$first\n")
            for (n in first..last) {
                // Segment n starts at base + n * 2000 and reuses one of three files in turn; after
                // skipping 30 000 ms, n is 15 higher but base is 30 000 lower, so the dates are
                // unchanged.
                append("#EXT-X-DISCONTINUITY\n#EXT-X-PROGRAM-DATE-TIME:${format.format(Date(base + n * 2000))}\n#EXTINF:2.0,\n/media/hls/seg${n % 3}.ts\n")
            }
        }
    }

    /** The speed ExoPlayer's live speed control asks for. */
    private var liveSpeed = 1f
    override val factory = object : PlayerFactoryExoPlayer() {
        override fun createSharedComponents(context: Context) = object : DefaultSharedComponents(context) {
            override fun buildIsolatedComponents() = object : DefaultPlayerComponents(this) {
                // Delegates everything to the default live speed control except the adjusted
                // speed, which always returns liveSpeed.
                override val livePlaybackSpeedControl = object : LivePlaybackSpeedControl by DefaultLivePlaybackSpeedControl.Builder().build() {
                    override fun getAdjustedPlaybackSpeed(liveOffsetUs: Long, bufferedDurationUs: Long) = liveSpeed
                }
            }
        }
    }

    private fun newLivePlayer() = newPlayer().apply {
        // The route is registered before loading because the first playlist request happens during
        // load.
        server.routes["/live.m3u8"] = { MockResponse().setBody(livePlaylist()) }
        loadAndWait(Source { url = URI(server.url("/live.m3u8")); mimeType = ManifestHls.mimeType; lowLatency = true }, play = true)
        runUntil(message = "playing live") { playing && live }
    }

    @Test
    fun liveStreamsSeekByTimeshiftAndUtcAndReportTheirSpeed() {
        val player = newLivePlayer()
        val range = player.seekableRange
        // Four 2 s segments give a window of several seconds; more than 3 s shows a live window
        // was parsed.
        assertTrue("window $range", range.end - range.start > 3_000)
        liveSpeed = 1.03f
        // The speed the control asks for is reported as playbackRate, together with a ratechange
        // event.
        runUntil(message = "speed reported") { player.playbackRate == 1.03f.toDouble() }
        assertTrue("ratechange" in events)

        player.seek(-4_000.0, SeekType.TIMESHIFT)
        // Events accumulate over the whole test, so each wait asks for one more seeked than the
        // previous one.
        runUntil(message = "timeshift seek") { events.count { it == "seeked" } >= 2 }
        // A timeshift of -4000 lands 4000 ms behind the end of the seekable range, within 700 ms.
        assertEquals(player.seekableRange.end - 4_000, player.currentTime, 700.0)

        val target = System.currentTimeMillis() - 5_000
        // Seeks to a wall-clock time 5 s back; getUTCTimestamp must map the resulting position
        // back to that time within 700 ms.
        player.seek(Date(target))
        runUntil(message = "utc seek") { events.count { it == "seeked" } >= 3 }
        assertEquals(target.toDouble(), player.getUTCTimestamp(player.currentTime)!!.time.toDouble(), 700.0)
    }

    @Test
    fun anHlsEventPlaylistIsLiveAtOnce() {
        // An EVENT playlist with no end tag, holding six 2 s segments whose program dates begin at
        // start.
        server.routes["/event.m3u8"] = { MockResponse().setBody("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:EVENT\n" +
            (0..5).joinToString("") { "#EXT-X-PROGRAM-DATE-TIME:${Date(start + it * 2000L).toInstant()}\n#EXTINF:2.0,\n/media/hls/seg${it % 3}.ts\n" }) }
        val player = newPlayer().loadAndWait(Source { url = URI(server.url("/event.m3u8")); mimeType = ManifestHls.mimeType }, play = true)
        runUntil(message = "playing") { player.playing }
        // Live status, a non-empty seekable range and a UTC offset must all be known once playback
        // starts.
        assertTrue("${player.live} ${player.seekableRange} ${player.utcTimestampOffset}", player.live && player.seekableRange.end > player.seekableRange.start && player.utcTimestampOffset != null)
    }

    @Test
    fun fallingBehindTheLiveWindowRecoversAtTheLiveEdge() {
        val player = newLivePlayer()
        // Low latency playback is kept at the live edge.
        player.seek(0.0, SeekType.TIMESHIFT)
        runUntil(message = "at the live edge") { events.count { it == "seeked" } >= 2 }
        player.pause()
        val seeks = events.count { it == "seeked" }
        // The next playlist reload jumps the media sequence 15 segments ahead, leaving the paused
        // position behind the window.
        skippedMs = 30_000
        player.play()
        // Recovery shows up as a new seeked event followed by playing.
        runUntil(20_000, "back at the live edge") { events.count { it == "seeked" } > seeks && player.playing }
        assertNull(player.error)
        // After recovery the position maps to within 10 s of now, near the live edge rather than
        // the old paused time.
        assertTrue(player.getUTCTimestamp(player.currentTime)!!.time > System.currentTimeMillis() - 10_000) 
        assertNull(player.error)
    }

    @Test
    fun postersShowUntilTheVideoPlays() {
        val player = newPlayer()
        // The poster view exists before any source is loaded.
        val posterView = player.exo.posterSurface!!
        player.loadAndWait(Source {
            url = URI(server.url("/media/dash/manifest.mpd")); mimeType = ManifestDash.mimeType
            posters.add(SourcePoster { url = URI(server.url("/media/poster.png")); width = 64; height = 64 })
        })
        // The poster becomes visible once its image has been fetched from the server.
        runUntil(message = "poster loaded") { "/media/poster.png" in server.paths() && posterView.visibility == View.VISIBLE }
        player.play()
        runUntil(message = "poster hidden") { posterView.visibility == View.GONE }
    }
}
