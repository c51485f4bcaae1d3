/*
 * Robolectric tests that drive AdsManager against a local MediaServer serving VAST XML fixtures,
 * with one Host object acting as both the ad player and the main content player. Host records what
 * the manager asks of it: the media URLs played, whether the skip button is shown, the icon URL
 * and how content resumed. Playback is simulated only by changing the PlayerProgressState that
 * provideAdProgressState hands back. Tracking and error pixels are read back from the server's
 * request log, so checks on them wait for a request to arrive.
 */
package nl.telmelia.vaster.library

import android.content.Context
import com.drabelix.testing.MediaServer
import com.drabelix.testing.runUntil
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AdsManagerTest {
    /**
     * Serves the four fixtures from test resources with each BASE replaced by the server's root
     * minus its trailing slash, so BASE/px/start in a fixture becomes a request to this server's
     * /px/start and lands in its request log.
     */
    private val server = MediaServer().apply {
        for (name in listOf("inline", "wrapper", "empty", "broken")) {
            routes["/vast/$name.xml"] = {
                MockResponse().setBody(javaClass.getResource("/vast/$name.xml")!!.readText().replace("BASE", url("").trimEnd('/')))
            }
        }
    }

    private class Host : AdsPlayerInterface, MainContentPlayerInterface {
        val played = mutableListOf<URL>()
        var progress = PlayerProgressState(PlayerState.IDLE, 0, 0)
        var skipShown = false
        var iconUrl: URL? = null
        /**
         * Stays null until resumeMainContent is called, so tests can tell "content not yet
         * resumed" apart from a resume with false or true.
         */
        var resumed: Boolean? = null
        override fun displayAdInfo(adsCount: Int, currentAd: Int, adCountdown: Int, skipCountdown: Int) {}
        override fun setIconParams(width: Int?, height: Int?, xPos: Int?, yPos: Int?) {}
        override fun hideAdsPlayer() {}
        override fun hideIcon() {}
        override fun hideSkipButton() { skipShown = false }
        override fun loadIconFromUrl(url: URL) { iconUrl = url }
        override fun pauseAd() {}
        override fun playAd(url: URL) { played += url }
        override fun provideAdProgressState() = progress
        override fun resumeAd() {}
        override fun showAdsPlayer() {}
        override fun showIcon() {}
        override fun showSkipButton() { skipShown = true }
        override fun debugInfo(title: String, detail: String) {}
        override fun provideContext(): Context = RuntimeEnvironment.getApplication()
        override fun pauseMainContent() {}
        override fun resumeMainContent(success: Boolean) { resumed = success }
    }

    private val host = Host()
    private val manager = AdsManager(host, host, AdsManagerConfig(updateInterval = 20, runInUnitTestMode = true, videoSize = Size(64, 36)))

    @After
    fun tearDown() = server.close()

    private fun pixels() = server.requests.filter { it.path!!.startsWith("/px/") }
    /**
     * Matches the encoded path exactly, so query parameters don't affect the lookup and /px/start
     * never matches /px/wrapper-start.
     */
    private fun pixel(name: String) = pixels().firstOrNull { it.requestUrl!!.encodedPath == "/px/$name" }
    private fun awaitPixel(name: String) = runUntil(message = name) { pixel(name) != null }.let { pixel(name)!! }

    /**
     * Places the ad at a position out of a duration of 4000, so 1000 is one quarter of the way,
     * 2000 half and 3000 three quarters.
     */
    private fun playTo(position: Long, state: PlayerState = PlayerState.READY) {
        host.progress = PlayerProgressState(state, position, 4000, 100)
    }

    @Test
    fun wrappersLeadToTheBestMediaFileAndErrorsAreReported() {
        manager.loadAds(URL(server.url("/vast/wrapper.xml")))
        // Checked right after loadAds with no wait, so this relies on loadAds having reached
        // playAd before it returns.
        assertEquals(listOf(URL(server.url("/media/ad.mp4"))), host.played)
        assertTrue(host.skipShown)
        assertEquals(URL(server.url("/icon.png")), host.iconUrl)
        val ad = manager.adRawData()
        assertEquals(2000L, ad.adInfo.skipOffset)
        assertEquals("wrapper-1", ad.getParentAds().single().id)
        assertEquals("100", awaitPixel("wrapper2-error").requestUrl!!.queryParameter("code"))

        manager.loadAds(URL(server.url("/vast/empty.xml")))
        assertEquals("303", awaitPixel("empty-error").requestUrl!!.queryParameter("code"))
        assertEquals(false, host.resumed)
    }

    @Test
    fun trackingPixelsFollowPlaybackWithMacrosReplaced() {
        manager.loadAds(URL(server.url("/vast/wrapper.xml")))
        for (position in listOf(100L, 1100L, 2100L, 3100L)) {
            playTo(position)
            // At 100 the check passes at once, since no progress event is due before 1000; from
            // 1100 on it waits until every entry of progressEvents has true as its second value.
            runUntil(message = "progress $position") { manager.currentAd.adInfo.progressEvents.all { it.second } || position < 1000 }
            // Runs the main looper's tasks for 100 ms of Robolectric time, then lets 100 ms of
            // real time pass, so work on either clock happens before the next position.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(100)
        }
        manager.adClicked()
        playTo(4000, PlayerState.ENDED)
        runUntil(message = "content resumed") { host.resumed == true }
        for (name in listOf("impression", "wrapper-impression", "start", "wrapper-start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "progress1s", "viewable", "click", "iconview")) {
            awaitPixel(name)
        }
        val impression = pixel("impression")!!.requestUrl!!
        // No bracket may remain in t, so every bracketed macro in it was substituted, and cb must
        // be exactly eight digits.
        assertFalse(impression.queryParameter("t")!!.contains("["))
        assertTrue(impression.queryParameter("cb")!!.matches(Regex("\\d{8}")))
        assertEquals(server.url("/media/ad.mp4"), pixel("progress1s")!!.requestUrl!!.queryParameter("asset"))
        assertTrue(pixel("start")!!.requestUrl!!.queryParameter("pos")!!.matches(Regex("\\d{2}:\\d{2}:\\d{2}\\.\\d{3}")))
        assertTrue(pixel("notviewable") == null && pixel("skip") == null)
    }

    @Test
    fun skippingAfterTheOffsetSendsTheSkipPixel() {
        manager.loadAds(URL(server.url("/vast/inline.xml")))
        playTo(1000)
        runUntil(message = "first tick") { pixel("start") != null }
        manager.adSkipped()
        // At 1000 the ad is not yet skippable, so the first adSkipped must change nothing: no skip
        // pixel is requested and resumeMainContent is never called.
        assertTrue("not yet skippable", pixel("skip") == null && host.resumed == null)
        playTo(2100)
        runUntil(message = "skippable") { manager.currentAd.adInfo.skipableNow }
        manager.adSkipped()
        awaitPixel("skip")
        assertEquals(true, host.resumed)
    }
}
