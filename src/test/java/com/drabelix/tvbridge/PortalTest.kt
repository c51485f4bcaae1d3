/*
 * Drives the portal app as a page would, through the bridge object registered on the web view and
 * through remote keys. It checks what reaches the player, the video layout, the app's storage,
 * toasts, audio focus and the events sent back to the page. Each test uses the activity that the
 * base class sets up. Video comes from its local media server. The page's events are read back
 * from the javascript: URLs the app loaded. Waits use runUntil because the player and the bridge
 * calls do their work off the test's thread.
 */
package com.drabelix.tvbridge

import android.content.Context
import android.graphics.Point
import android.media.AudioManager
import android.media.MediaPlayer
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import com.drabelix.player.base.ManifestSmoothStreaming
import com.drabelix.player.base.PlayerView
import com.drabelix.player.base.TrackKind
import com.drabelix.testing.runUntil
import com.drabelix.tvbridge.global.BaseApplication
import com.drabelix.tvbridge.sound.TouchPlayer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PortalTest : PortalTestBase() {
    /**
     * Looked up on every read, so it always reflects the activity's current view.
     */
    private val videoView get() = activity.findViewById<PlayerView>(R.id.exoplayer_view)

    /**
     * Starts the DASH manifest from the media server and returns only once the bridge reports that
     * it is playing. The track test reads its audio and subtitle tracks from this stream.
     */
    private fun playDash() {
        page { bridgeJavaScriptToAndroid_SetVideoPath("""{"streamUrl":"${server.url("/media/dash/manifest.mpd")}"}""") }
        page { bridgeJavaScriptToAndroid_PlayVideo() }
        runUntil(message = "playing") { page { bridgeJavaScriptToAndroid_IsPlaying() } }
    }

    @Test
    fun remoteKeysGoToThePageOnceTheUrlEditorIsGone() {
        // Touch sound is switched on in the app component before any key is pressed, so that the
        // first D-pad press plays a click.
        val component = (activity.application as BaseApplication).getComponent()!!
        component.configuration.isEnabledTouchSound = true
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Reads TouchPlayer's private player list by reflection. After one D-pad press it must
        // hold exactly one player, and that player must be playing.
        @Suppress("UNCHECKED_CAST")
        val clicks = TouchPlayer::class.java.getDeclaredField("mediaPlayerList").apply { isAccessible = true }.get(component.touchPlayer) as List<MediaPlayer>
        assertTrue("the D-pad clicks", clicks.single().isPlaying)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // While the URL editor holds focus, play/pause is kept from the page, so no page event
        // exists yet.
        assertTrue("the editor keeps its keys", pageEvents.isEmpty())
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Right then center reaches and presses the control that opens the address, as in
        // StartTest. That removes the editor, so later keys go to the page.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // The long back press goes straight to the activity. The main looper is then idled so the
        // scripts it caused are loaded.
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // One key press gives the page exactly these three named events in order.
        assertEquals(listOf("keydown", "keyup", "keypress"), pageEvents)
        // Index 0 is the portal page itself. Index 1 is the first event script, with key code 85
        // (KEYCODE_MEDIA_PLAY_PAUSE), and index 3 carries key code 4 (KEYCODE_BACK).
        assertTrue(loadedUrls[1].contains("evt.keyCode=85;evt.which=85;"))
        assertTrue(loadedUrls[3].contains("evt.keyCode=4;"))
    }

    @Test
    fun goWithAnEmptyAddressKeepsTheUrlEditor() {
        // With an empty address, pressing go must load nothing. The editor stays visible and no
        // URL is recorded.
        activity.findViewById<android.widget.EditText>(R.id.url).setText("")
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.url).visibility)
        assertTrue(loadedUrls.isEmpty())
    }

    @Test
    fun thePagePlaysSeeksPausesAndStopsAVideo() {
        // A short stream type from the MIME type chooses the engine where the address does not tell it.
        page { bridgeJavaScriptToAndroid_SetVideoPath("""{"streamUrl":"${server.url("/media/ss/Manifest")}"}""", "application/vnd.ms-sstr+xml") }
        // The source keeps the Smooth Streaming type even before playback starts.
        assertEquals(ManifestSmoothStreaming.mimeType, player.source?.mimeType)
        page { bridgeJavaScriptToAndroid_PlayVideo() }
        runUntil(message = "playing") { page { bridgeJavaScriptToAndroid_IsPlaying() } }
        assertTrue(page { bridgeJavaScriptToAndroid_IsInPlayer() })
        // Total time comes back as a whole number; the test stream gives 6.
        assertEquals(6, page { bridgeJavaScriptToAndroid_GetTotalTime() })

        // Counts the seeked events already sent, so the wait below needs a new one and not one
        // left from an earlier seek.
        val seeks = pageEvents.count { it == "seeked" }
        page { bridgeJavaScriptToAndroid_SeekTo(3) }
        runUntil(message = "seeked") { pageEvents.count { it == "seeked" } > seeks }
        // The float time must be within half a second of the target. The integer time may read 4
        // because playback goes on after the seek.
        assertEquals(3f, page { bridgeJavaScriptToAndroid_GetCurrentTimeFloat() }, 0.5f)
        assertTrue(page { bridgeJavaScriptToAndroid_GetCurrentTime() } in 3..4)
        page { bridgeJavaScriptToAndroid_PauseVideo() }
        runUntil(message = "pause") { "pause" in pageEvents }
        assertFalse(page { bridgeJavaScriptToAndroid_IsPlaying() })
        page { bridgeJavaScriptToAndroid_StopVideo() }
        // Stopping shows the black curtain over the video and gives up audio focus.
        val curtain = activity.findViewById<View>(R.id.black_curtain)
        assertEquals(View.VISIBLE, curtain.visibility)
        assertTrue(shadowOf(activity.getSystemService(AudioManager::class.java)).lastAbandonedAudioFocusRequest != null)

        // A bare URL string is accepted as the video path as well as the JSON object form.
        page { bridgeJavaScriptToAndroid_SetVideoPath(server.url("/media/progressive.mp4")) }
        page { bridgeJavaScriptToAndroid_PlayVideo() }
        // The curtain goes away again once the new source plays.
        runUntil(message = "the curtain lifted") { curtain.visibility == View.GONE }
        page { bridgeJavaScriptToAndroid_SeekTo(5) }
        runUntil(message = "ended") { "ended" in pageEvents }
        // The last source does not load, and the page must get an error event for it.
        page { bridgeJavaScriptToAndroid_SetVideoPath(server.url("/media/missing.mp4")) }
        page { bridgeJavaScriptToAndroid_PlayVideo() }
        runUntil(message = "error") { "error" in pageEvents }
        // Over the whole run the page must have seen each of these media events at least once.
        for (event in listOf("play", "playing", "timeupdate", "seeking", "seeked", "pause", "waiting")) assertTrue(event, event in pageEvents)
    }

    @Test
    fun thePageListsAndChoosesTracks() {
        playDash()
        // The track list reaches the page as its own event after playback has started.
        runUntil(message = "track list") { "tracksChanged" in pageEvents }
        val script = loadedUrls.last { it.contains("'tracksChanged'") }
        // The script embeds the tracks as a single-quoted JSON string with escaped quotes. The
        // regex takes the string out and the quotes are unescaped before parsing.
        val tracks = JSONArray(Regex("evt.tracks='(.*)';document").find(script)!!.groupValues[1].replace("\\'", "'"))
        val dutch = (0 until tracks.length()).map { tracks.getJSONObject(it) }.single { it.getString("type") == "audio" && it.getString("language") == "nl" }
        assertEquals("Dutch", dutch.getString("name"))

        // An audio track is chosen by passing back the JSON of one listed track. The switch is not
        // immediate, so the test polls the current audio track until its language is nl.
        page { bridgeJavaScriptToAndroid_SetAudioTrack(dutch.toString()) }
        runUntil(message = "Dutch audio") { page { bridgeJavaScriptToAndroid_getCurrentAudioTrack() }?.let { JSONObject(it).optString("language") } == "nl" }
        // The text track setter takes strings. "false" selects a track of kind EMPTY, while an
        // empty string clears the choice to null.
        page { bridgeJavaScriptToAndroid_SetTrack("false") }
        assertEquals(TrackKind.EMPTY, player.textTrack?.kind)
        page { bridgeJavaScriptToAndroid_SetTrack("") }
        assertNull(player.textTrack)
        // The deprecated switch maps onto the same two states: false gives the EMPTY-kind track,
        // and true clears the choice to null.
        @Suppress("DEPRECATION") page { bridgeJavaScriptToAndroid_setNativeSubtitlesEnabled(false) }
        assertEquals(TrackKind.EMPTY, player.textTrack?.kind)
        @Suppress("DEPRECATION") page { bridgeJavaScriptToAndroid_setNativeSubtitlesEnabled(true) }
        assertNull(player.textTrack)
        // With no text track chosen, the bridge still reports a track of type subtitles as
        // current.
        assertEquals("subtitles", JSONObject(page { bridgeJavaScriptToAndroid_getCurrentSubtitleTrack() }!!).getString("type"))
    }

    @Test
    fun thePageLaysOutTheVideo() {
        // Reads the view's actual edges. These change only when the view is positioned, not when
        // its layout params change.
        val bounds = { listOf(videoView.left, videoView.top, videoView.right, videoView.bottom) }
        page { bridgeJavaScriptToAndroid_SetVideoLayout(160, 120, 100, 50) }
        val params = videoView.layoutParams as RelativeLayout.LayoutParams
        // The four arguments are width, height, left margin and top margin, in that order.
        assertEquals(listOf(160, 120, 100, 50), listOf(params.width, params.height, params.leftMargin, params.topMargin))
        // The view takes its new place at once, before the next layout pass.
        activity.exitFullscreen(120, 90, 10, 20)
        // exitFullscreen(120, 90, 10, 20) places the view at left 10 and top 20, with right
        // 10+120=130 and bottom 20+90=110.
        assertEquals(listOf(10, 20, 130, 110), bounds())

        // The page's full-screen call only sets match-parent params. goFullscreen then places the
        // view over the whole display.
        page { bridgeJavaScriptToAndroid_FullScreenVideo() }
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, videoView.layoutParams.width)
        activity.goFullscreen()
        val display = Point().also { @Suppress("DEPRECATION") activity.windowManager.defaultDisplay.getSize(it) }
        assertEquals(listOf(0, 0, display.x, display.y), bounds())
        val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Going full screen requests lasting audio focus (AUDIOFOCUS_GAIN).
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).lastAudioFocusRequest.durationHint)
    }

    @Test
    fun thePageKeepsItsStorage() {
        // Values are kept as plain strings in the private shared preferences named after the
        // package, so the test reads the same value from them directly.
        page { bridgeJavaScriptToAndroid_SaveToLocalStorage("profile", """{"id":7}""") }
        assertEquals("""{"id":7}""", page { bridgeJavaScriptToAndroid_GetFromLocalStorage("profile") })
        assertEquals("""{"id":7}""", activity.getSharedPreferences("com.drabelix.tvbridge", Context.MODE_PRIVATE).getString("profile", null))
        page { bridgeJavaScriptToAndroid_RemoveFromLocalStorage("profile") }
        // After removal the getter returns null, not an empty string.
        assertNull(page { bridgeJavaScriptToAndroid_GetFromLocalStorage("profile") })
    }

    @Test
    fun thePageReadsTheDeviceAndTalksToTheUser() {
        val device = JSONObject(page { bridgeJavaScriptToAndroid_GetDeviceInfo() }!!)
        // The device info holds exactly these three keys and no others.
        assertEquals(listOf("deviceBrand", "deviceModel", "osVersion"), device.keys().asSequence().sorted().toList())
        // The date comes in the default SimpleDateFormat pattern, so the same default parser must
        // read it. The result must be within two minutes of now.
        val now = SimpleDateFormat().parse(page { bridgeJavaScriptToAndroid_GetCurrentDateTime() }!!)!!
        assertTrue(Math.abs(now.time - Date().time) < 120_000)
        assertEquals("", page { bridgeJavaScriptToAndroid_SignData("{}") })
        assertEquals(AudioManager.AUDIOFOCUS_REQUEST_GRANTED, page { bridgeJavaScriptToAndroid_RequestAudioFocus() })

        page { bridgeJavaScriptToAndroid_Message("Hello") }
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
        // Back from the page finishes the activity.
        page { bridgeJavaScriptToAndroid_Back() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun purchasesAnswerNotPurchasedWithoutAStore() {
        // Without a store, the product detail request and both receipt validations each answer the
        // page with an error event.
        page { bridgeJavaScriptToAndroid_getInAppProductDetail(arrayOf("gold")) }
        page { bridgeReceiptIAPValidation("gold") }
        page { bridgeReceiptAmazonIAPValidated("receipt") }
        // The three error events are checked only after the activity has been paused and resumed.
        controller.pause().resume()
        assertEquals(listOf("onInAppProductDetailError", "iapError", "iapError"), pageEvents)
    }
}
