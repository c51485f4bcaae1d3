/*
 * Checks that the playback info a page gives the bridge travels with the player's analytics
 * events. The page sets user and content info, then plays and pauses a progressive video from the
 * local media server through the bridge. The test then reads the event batches that the fake
 * analytics backend received and the header of its experiments call.
 */
package com.drabelix.tvbridge

import com.drabelix.testing.JumpBackend
import com.drabelix.testing.runUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JumpFromThePageTest : PortalTestBase() {
    /**
     * A second fake server that records the SDK's requests. It is closed after each test, beside
     * the media server and app that the base class closes.
     */
    private val backend = JumpBackend()

    @After
    fun closeBackend() = backend.close()

    /**
     * Flattens every JSON array posted to /events into one list of event objects. Each body is
     * cloned before reading so the recorded request stays readable for later calls.
     */
    private fun postedEvents() = backend.requests("/events").flatMap { request ->
        JSONArray(request.body.clone().readUtf8()).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    }

    @Test
    fun thePlaybackInfoOfThePageGoesWithThePlayersEvents() {
        page {
            bridgeJavaScriptToAndroid_SetPlaybackInfo("""{"id":"app-key","userInfo":{"userType":"REGISTERED","userId":"u1"},
                "contentInfo":{"contentId":"c1","contentTitle":"Big Buck","contentType":2,"contentTransactionType":"subscription"}}""")
        }
        page { bridgeJavaScriptToAndroid_SetVideoPath("""{"streamUrl":"${server.url("/media/progressive.mp4")}"}""") }
        page { bridgeJavaScriptToAndroid_PlayVideo() }
        runUntil(message = "playing") { page { bridgeJavaScriptToAndroid_IsPlaying() } }
        page { bridgeJavaScriptToAndroid_PauseVideo() }
        // Waits up to 20 seconds until codes 10005 and 10007 have both been posted, in any order,
        // since events go out in batches.
        runUntil(20_000, "player events") { postedEvents().map { it.getInt("event") }.containsAll(listOf(10005, 10007)) }

        val started = postedEvents().first { it.getInt("event") == 10005 }
        val content = started.getJSONObject("contextInformation").getJSONObject("playerInfo").getJSONObject("content")
        // The string transaction type "subscription" reaches the posted event as the number 2, and
        // the numeric content type 2 passes through unchanged.
        assertEquals(listOf("c1", "Big Buck", 2, 2), listOf(content.getString("contentId"), content.getString("contentTitle"), content.getInt("contentType"), content.getInt("contentTransactionType")))
        assertEquals("u1", started.getJSONObject("metadata").getJSONObject("userInfo").getString("userId"))
        // The id in the playback info is the app key sent with the SDK's experiments call.
        assertEquals("app-key", backend.requests("/experiments").first().getHeader("JUMP-App-Key"))
    }
}
