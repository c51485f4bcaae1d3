/*
 * Runs the ExoPlayer-backed player against a local media server to check client-side ad breaks, ad
 * timeline markers, server-side ad streams and VAST playback with its on-screen overlay. The
 * factory builds shared components whose useNativeSsai and useVasterEngine getters read the test's
 * flags on each access, so a test sets a flag before calling newPlayer. Ad progress is checked
 * through the event names collected by PlayerTestBase and through the paths the server has served.
 */
package com.drabelix.player.exoplayer

import android.content.Context
import com.drabelix.player.base.ManifestDash
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceImaAds
import com.drabelix.player.base.SourceSimpleAdPosition
import com.drabelix.player.base.SourceSimpleAds
import com.drabelix.player.base.SourceSsaiGoogleDai
import com.drabelix.player.base.SourceTimelineEvent
import com.drabelix.player.base.SourceTimelineEventType
import com.drabelix.player.base.VideoMp4
import com.drabelix.testing.PlayerTestBase
import com.drabelix.testing.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class AdsTest : PlayerTestBase() {
    /**
     * Read through the shared components' getter; it must be set before newPlayer for the created
     * player to see it.
     */
    private var nativeSsai = false
    private var vaster = false
    override val factory = object : PlayerFactoryExoPlayer() {
        override fun createSharedComponents(context: Context) = object : DefaultSharedComponents(context) {
            override val useNativeSsai get() = nativeSsai
            override val useVasterEngine get() = vaster
        }
    }

    /**
     * Every source is the DASH manifest on the mock server; block then overrides or adds fields
     * such as url, ads, ssai or timeline.
     */
    private fun content(block: Source.Builder.() -> Unit = {}) = Source {
        url = URI(server.url("/media/dash/manifest.mpd"))
        mimeType = ManifestDash.mimeType
        block()
    }

    @Test
    fun simpleAdsPlayBeforeDuringAndAfterTheContent() {
        val player = newPlayer().loadAndWait(content {
            ads = SourceSimpleAds {
                // Each ad is a 1 s MP4; the mid-roll sits at 3000.0 on the content timeline.
                for (position in listOf(SourceSimpleAdPosition.PreRoll, SourceSimpleAdPosition.MidRoll(3000.0), SourceSimpleAdPosition.PostRoll)) {
                    add(position) { url = URI(server.url("/media/ad.mp4")); mimeType = VideoMp4.mimeType; duration = 1.0 }
                }
            }
        }, play = true)
        runUntil(30_000, "ended") { player.ended }
        // One adbreakstarted and one adbreakended per break: pre-roll, mid-roll and post-roll.
        assertEquals(3, events.count { it == "adbreakstarted" })
        assertEquals(3, events.count { it == "adbreakended" })
        // Each break fetches the same ad file, so at least three requests; extra fetches per break
        // do not fail the test.
        assertTrue(server.paths().count { it == "/media/ad.mp4" } >= 3)
        assertNull(player.error)
    }

    @Test
    fun theNextSourceLoadsAfterSimpleAds() {
        val player = newPlayer().loadAndWait(content {
            ads = SourceSimpleAds { add(SourceSimpleAdPosition.PreRoll) { url = URI(server.url("/media/ad.mp4")); mimeType = VideoMp4.mimeType; duration = 1.0 } }
        })
        // Loading a plain source after one with ads must not leave the player in an error state.
        player.loadAndWait(content())
        assertNull(player.error)
    }

    @Test
    fun imaAdsGoThroughTheStandInAndTheContentPlays() {
        val player = newPlayer().loadAndWait(content { ads = SourceImaAds { url = URI(server.url("/vast.xml")) } }, play = true)
        runUntil(message = "playing") { player.playing }
        // The ad tag is never fetched, yet the content reaches playing without an error.
        assertTrue("/vast.xml" !in server.paths())
        assertNull(player.error)
    }

    @Test
    fun timelineMarkersPlayAsServerAds() {
        // Robolectric's audio output reports all that was written as played, so the video plays
        // alone and the playhead passes through the ad in step with the clock.
        server.routes["/video.mpd"] = { okhttp3.mockwebserver.MockResponse().setBody(javaClass.getResource("/media/dash/manifest.mpd")!!.readText()
            .replace(Regex("<AdaptationSet id=\"[12]\".*?</AdaptationSet>", RegexOption.DOT_MATCHES_ALL), "").replace("init-", "/media/dash/init-").replace("chunk-", "/media/dash/chunk-")) }
        // The /video.mpd route serves the manifest without adaptation sets 1 and 2 and with init
        // and chunk names made absolute under /media/dash, because it is served from a different
        // path; the source is pointed at that route.
        val player = newPlayer().loadAndWait(content {
            url = URI(server.url("/video.mpd"))
            // The ADVERTISEMENT event spans 1000.0 to 2000.0, which becomes the only entry of
            // adBreaks.
            timeline.add(SourceTimelineEvent { type = SourceTimelineEventType.ADVERTISEMENT; start = 1000.0; end = 2000.0 })
        }, play = true)
        runUntil(30_000, "ad started") { "adstarted" in events }
        assertNotNull(player.currentAd)
        runUntil(30_000, "ad ended") { "adbreakended" in events }
        assertEquals(listOf(1000.0), player.adBreaks)
    }

    @Test
    fun googleDaiStreamsGoThroughTheStandIn() {
        nativeSsai = true
        // With native SSAI on and no reachable ad service, loading ends in an error and no content
        // chunk is ever requested.
        val player = newPlayer().loadAndWait(content { ssai = SourceSsaiGoogleDai { contentSourceId = "cms"; videoId = "vid"; apiKey = "key" } })
        assertNotNull("no DAI stream without the ad service", player.error)
        assertTrue(server.paths().none { it.startsWith("/media/dash/chunk") })
    }

    @Test
    fun vastAdsPlayWithTheirOverlayBeforeTheContent() {
        vaster = true
        // Every BASE in the VAST document is replaced with the server's base URL, trailing slash
        // trimmed, so the ad media and tracking URLs resolve to this server.
        server.routes["/vast/inline.xml"] = {
            okhttp3.mockwebserver.MockResponse().setBody(javaClass.getResource("/vast/inline.xml")!!.readText().replace("BASE", server.url("").trimEnd('/')))
        }
        val player = newPlayer().loadAndWait(content { ads = SourceImaAds { url = URI(server.url("/vast/inline.xml")) } }, play = true)
        runUntil(message = "ad playing") { player.exo.exoPlayer.isPlayingAd }
        val overlay = activity.window.decorView.findViewById<android.view.View>(R.id.ad_skip).rootView
        // The overlay's progress text starts with "Ad 1 of 1" for a break holding a single ad.
        runUntil(message = "ad overlay") { activity.window.decorView.findViewById<android.widget.TextView>(R.id.ad_progress)?.text?.startsWith("Ad 1 of 1") == true }
        assertEquals("More info", activity.window.decorView.findViewById<android.widget.TextView>(R.id.ad_more).text.toString())
        assertTrue(overlay != null && "/media/ad.mp4" in server.paths())
        // The same ExoPlayer instance continues with the content, so isPlayingAd turns false while
        // playing is true.
        runUntil(30_000, "content after the ad") { !player.exo.exoPlayer.isPlayingAd && player.playing }
        runUntil(30_000, "ended") { player.ended }
        // The impression and start tracking URLs from the VAST document must have been requested.
        assertTrue("/px/impression" in server.paths() && "/px/start" in server.paths())
        assertNull(player.error)
    }
}
