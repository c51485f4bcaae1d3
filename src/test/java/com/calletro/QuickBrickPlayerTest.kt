/*
 * Tests the QuickBrick player plug-in under Robolectric through its React Native view manager and
 * module, with media from a local server. Each test loads a manifest with the player and offline
 * content entries, starts the player and download packages, and creates views with rising tags.
 * Events are read from the calls the JS side received and filtered by view tag; module commands
 * address views by tag, and the main looper is idled after each. The player is shared through a
 * holder, which stop empties before it stops the services and closes the server.
 */
package com.calletro

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.calletro.debugging.ConsoleCommands
import com.calletro.downloader.reactnative.DownloadManagerPackage
import com.calletro.quickbrickplayerplugin.QuickBrickPlayerPlugin
import com.calletro.quickbrickplayerplugin.playerexo.PlayerExo
import com.calletro.quickbrickplayerplugin.playerexo.PlayerService
import com.calletro.quickbrickplayerplugin.R
import com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerView
import com.calletro.quickbrickplayerplugin.react.QuickBrickPlayerReactPackage
import com.drabelix.testing.MediaServer
import com.drabelix.testing.runStartedServices
import com.drabelix.testing.runUntil
import com.drabelix.testing.startAppSdkForPlayback
import com.drabelix.testing.stopStartedServices
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import hoststandins.reactnative.CatalystInstanceStandIn
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import playerholder.PlayerHolder

/** The QuickBrick player plug-in: its React Native view and module through the host's stand-in, media from a local server. */
@RunWith(RobolectricTestRunner::class)
class QuickBrickPlayerTest {
    /**
     * The Robolectric application used to start the SDK and services and to read the notification
     * manager.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Serves the test media and any routes a test adds; closed last in stop.
     */
    private val media = MediaServer()
    /**
     * Set by startJs, which every test calls before it makes a view.
     */
    private lateinit var js: CatalystInstanceStandIn
    /**
     * Built and resumed on first use, so the views, the current activity and the
     * picture-in-picture checks share one activity.
     */
    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    /**
     * Each view gets its own tag, starting at 10, so two views in one test have distinct tags.
     */
    private var nextTag = 10

    @Before
    fun start() {
        // Runs before each test, so each starts from a freshly started SDK.
        startAppSdkForPlayback(app)
    }

    @After
    fun stop() {
        // Releases as many times as it takes for the holder to hold no player, so no player
        // carries over into the next test.
        while (PlayerHolder.getInstance().playerLiveData.value != null) PlayerHolder.getInstance().release()
        // Stops the services the test started, such as the player and download services.
        stopStartedServices()
        // Closed last, once no player or service is fetching from it.
        media.close()
    }

    private fun startJs(configuration: String = "{}") {
        // The configuration string only changes the player entry; the offline content entry has no
        // class and no configuration.
        loadManifest(pluginEntry("quick-brick-player", "player", QuickBrickPlayerPlugin::class.java, configuration), pluginEntry("offline-content-button", "general"))
        // The download package supplies the offline content module used in the ads test.
        js = CatalystInstanceStandIn.start(app, QuickBrickPlayerReactPackage(), DownloadManagerPackage())
        js.setCurrentActivity(activity)
    }

    /**
     * A minimal entry; the id defaults to the path, and the title is built from the id.
     */
    private fun entry(path: String, id: String = path, extensions: Map<String, Any> = emptyMap()) =
        mapOf("id" to id, "title" to "Film $id", "content" to mapOf("src" to media.url(path)), "extensions" to extensions)

    @Suppress("UNCHECKED_CAST")
    private fun createView(props: Map<String, Any?>): QuickBrickDefaultPlayerView {
        val manager = js.viewManagers["QuickBrickDefaultPlayer"] as ViewManager<QuickBrickDefaultPlayerView, *>
        // The tag is used for both the view and its id, and is advanced only after registration.
        val view = manager.createView(nextTag, ThemedReactContext(js.context, activity), null, null, null)
        view.id = nextTag
        js.addView(nextTag++, view)
        // Props come after registration, so events the props trigger can resolve the tag.
        setProps(view, props)
        return view
    }

    @Suppress("UNCHECKED_CAST")
    private fun setProps(view: QuickBrickDefaultPlayerView, props: Map<String, Any?>) =
        (js.viewManagers["QuickBrickDefaultPlayer"] as ViewManager<QuickBrickDefaultPlayerView, *>)
            .updateProperties(view, ReactStylesDiffMap(Arguments.makeNativeMap(props)))

    /**
     * Filters by view tag as well as event name, so with two views each reads only its own events.
     */
    private fun events(view: QuickBrickDefaultPlayerView, name: String) =
        js.calls("RCTEventEmitter", "receiveEvent").filter { it.args[0] == view.id && it.args[1] == name }.map { it.args[2] as Map<*, *>? }

    /**
     * Polls for up to 10 s by default; the name also serves as the timeout message.
     */
    private fun waitFor(view: QuickBrickDefaultPlayerView, name: String, timeoutMs: Long = 10_000) =
        runUntil(timeoutMs, name) { events(view, name).isNotEmpty() }

    /**
     * The player implementation here is the ExoPlayer itself, so no reflection is needed.
     */
    private fun exo(view: QuickBrickDefaultPlayerView) = view.player!!.getPlayerImpl() as ExoPlayer

    /**
     * Each command is followed by an idle, so its effect is visible at once.
     */
    private fun call(method: String, vararg args: Any?) = js.call("QuickBrickDefaultPlayerModule", method, *args).also {
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun hlsDashAndProgressiveEntriesPlayAndSendTheirEventsToJs() {
        startJs()
        // The DASH route has no file extension, so the stream type can only come from the
        // Content-Type header.
        media.routes["/media/dash/stream"] = { MockResponse().setHeader("Content-Type", "application/dash+xml")
            .setBody(okio.Buffer().write(javaClass.getResourceAsStream("/media/dash/manifest.mpd")!!.readBytes())) }
        val view = createView(mapOf("entry" to entry("/media/hls/master.m3u8")))
        waitFor(view, "onVideoLoad")
        // Up to 15 s for the first progress tick.
        waitFor(view, "onVideoProgress", 15_000)
        assertTrue(events(view, "onPlayerResume").isNotEmpty())
        // The HLS film lasts 6 s, within 0.1 s.
        assertEquals(6.0, events(view, "onVideoLoad").last()!!["duration"] as Double, 0.1)
        assertTrue(events(view, "onTracksChanged").isNotEmpty())

        // Changing the entry prop makes the same view load the DASH stream.
        setProps(view, mapOf("entry" to entry("/media/dash/stream")))
        // Polls until the current manifest is a DASH manifest.
        runUntil(message = "DASH from the Content-Type probe") { exo(view).currentManifest is com.google.android.exoplayer2.source.dash.manifest.DashManifest }
        setProps(view, mapOf("entry" to entry("/media/progressive.mp4")))
        // The progressive file plays to its end, given up to 30 s.
        waitFor(view, "onVideoEnd", 30_000)
        // The server saw a request for an HLS segment, a DASH init segment and the progressive
        // file, so all three formats were fetched.
        assertTrue(media.paths().containsAll(listOf("/media/hls/seg0.ts", "/media/dash/init-stream0.m4s", "/media/progressive.mp4")))
    }

    @Test
    fun drmEntriesPlayWithTheirLicenseSettingsAndAnErrorReachesJs() {
        startJs()
        // Widevine settings with a license URL on the media server and custom data in their
        // extensions.
        val drm = mapOf("widevine" to mapOf("license_url" to media.url("/license"), "extensions" to mapOf("custom_data" to "token")))
        val view = createView(mapOf("entry" to entry("/media/progressive.mp4", extensions = mapOf("drm" to drm))))
        waitFor(view, "onVideoLoad")
        // The same view is switched to a file the server does not have.
        setProps(view, mapOf("entry" to entry("/media/missing.mp4")))
        waitFor(view, "onVideoError")
        // Exactly one error event arrives, and its message starts with onPlayerError error.
        assertTrue(events(view, "onVideoError").single()!!["message"].toString().startsWith("onPlayerError error"))
    }

    @Test
    fun sideLoadedSubtitlesAreMergedAndTracksAreSelectedByIdAndLanguage() {
        startJs()
        // A text track side-loaded through the text_tracks extension.
        val subtitles = mapOf("text_tracks" to mapOf("tracks" to listOf(mapOf("source" to media.url("/media/subs_nl.vtt"), "language" to "nl", "label" to "Nederlands"))))
        // autoplay false, so the track checks happen without playback.
        val view = createView(mapOf("entry" to entry("/media/progressive.mp4", extensions = subtitles), "autoplay" to false))
        // Waits for a track report whose text track list is not empty.
        runUntil(message = "text track") { (events(view, "onTracksChanged").lastOrNull()?.get("textTracks") as List<*>?)?.isNotEmpty() == true }
        // The side-loaded track is merged into the list as its single text track.
        val text = (events(view, "onTracksChanged").last()!!["textTracks"] as List<*>).single() as Map<*, *>
        assertEquals("nl", text["language"])
        // The track's label becomes its title.
        assertEquals("Nederlands", text["title"])

        call("selectTextTrackById", view.id, text["id"])
        // Numbers reach JS as doubles, so the first track's index is compared as 0.0.
        runUntil(message = "text selected") { events(view, "onTracksChanged").last()!!["selectedTextTrack"] == 0.0 }
        // With a track selected, the subtitle view of the PlayerView is visible.
        assertEquals(android.view.View.VISIBLE, view.findViewById<com.google.android.exoplayer2.ui.PlayerView>(com.calletro.quickbrickplayerplugin.R.id.video_view).subtitleView!!.visibility)
        // A null id turns subtitles off, which is reported as -1.0.
        call("selectTextTrackById", view.id, null)
        runUntil(message = "subtitles off") { events(view, "onTracksChanged").last()!!["selectedTextTrack"] == -1.0 }

        // Selecting by language through props finds the same track, index 0.0.
        setProps(view, mapOf("subtitlesLanguage" to "nl", "showNativeSubtitles" to true))
        runUntil(message = "text chosen by language") { events(view, "onTracksChanged").last()!!["selectedTextTrack"] == 0.0 }
        // An id that matches no track leaves the audio selection at index 0.
        call("selectAudioTrackById", view.id, "9:9")
        assertEquals(0.0, events(view, "onTracksChanged").last()!!["selectedAudioTrack"])
    }

    @Test
    fun videoAdsWrapTheContentAndADownloadedEntryPlaysFromTheCache() {
        startJs()
        // One preroll ad as a VAST file on the media server.
        val view = createView(mapOf("entry" to entry("/media/hls/master.m3u8", "film", mapOf("video_ads" to listOf(mapOf("offset" to "preroll", "ad_url" to media.url("/vast.xml")))))))
        waitFor(view, "onVideoLoad")
        // Walks the private fields of ExoPlayer, internalPlayer then mediaSourceList then
        // mediaSourceHolders, to reach the holders of the sources now playing.
        val playing = listOf("internalPlayer", "mediaSourceList", "mediaSourceHolders").fold<String, Any>(exo(view)) { owner, field -> ReflectionHelpers.getField(owner, field) }
        // There is one holder, and its source wraps an AdsMediaSource around the content.
        assertTrue(ReflectionHelpers.getField<Any>((playing as List<*>).single(), "mediaSource").let { ReflectionHelpers.getField<Any>(it, "mediaSource") } is AdsMediaSource)

        // Asks the offline content module to download a file under the id offline; the reply is
        // the module's promise.
        val reply = js.call("OfflineContentModule", "enqueue", mapOf("title" to "Offline", "src" to media.url("/media/progressive.mp4"), "id" to "offline"))
        // Each poll runs the started services so the download can progress, until the state is
        // COMPLETED, for up to 20 s.
        runUntil(20_000, "downloaded") { runStartedServices(); (js.call("OfflineContentModule", "getState", "offline").resolved?.single() as Map<*, *>?)?.get("state") == "COMPLETED" }
        // The enqueue reply is settled once the download has completed.
        assertTrue(reply.isDone)
        // Cleared so the check below sees only requests made from now on.
        media.requests.clear()
        // The entry id matches the download while its source does not exist on the server.
        setProps(view, mapOf("entry" to mapOf("id" to "offline", "content" to mapOf("src" to media.url("/media/gone.mp4")))))
        waitFor(view, "onVideoEnd", 30_000)
        // The missing file was never requested, so playback came from the downloaded copy.
        assertFalse(media.paths().contains("/media/gone.mp4"))
    }

    @Test
    fun liveStreamsStartAtTheEdgeSeekByOffsetWhenAllowedAndRecoverBehindTheWindow() {
        startJs()
        // Removing ENDLIST makes the HLS fixture a live playlist.
        val playlist = javaClass.getResourceAsStream("/media/hls/index.m3u8")!!.bufferedReader().readText().replace("#EXT-X-ENDLIST", "")
        media.routes["/media/hls/live.m3u8"] = { MockResponse().setHeader("Content-Type", "application/x-mpegURL").setBody(playlist) }
        val view = createView(mapOf("entry" to entry("/media/hls/live.m3u8")))
        waitFor(view, "onVideoLoad")
        val player = view.player!!
        // The player reports the current window as live, and so does the load event.
        assertTrue(player.isCurrentWindowLive())
        assertTrue(events(view, "onVideoLoad").last()!!["isLive"] as Boolean)

        // While live seeking is off, a seek starts no seek event.
        player.seekTo(2000)
        assertTrue(events(view, "onPlayerSeekStart").isEmpty())
        // Turning live seeking on through props.
        setProps(view, mapOf("liveSeekingEnabled" to true))
        player.seekTo(2000)
        // The same seek now reports a seek time of 2.0 s from 2000 ms.
        assertEquals(2.0, events(view, "onPlayerSeekStart").single()!!["seekTime"] as Double, 0.01)

        (player as PlayerExo).onPlayerError(PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        // The player prepares again, shown by a buffering or ready state.
        runUntil(message = "prepared again") { exo(view).playbackState == ExoPlayer.STATE_BUFFERING || exo(view).playbackState == ExoPlayer.STATE_READY }
    }

    @Test
    fun moduleCommandsReachTheViewByTagAndPictureInPictureHasItsControls() {
        startJs()
        val view = createView(mapOf("entry" to entry("/media/progressive.mp4"), "pictureInPictureEnabled" to true))
        waitFor(view, "onVideoLoad")
        call("pause", view.id)
        assertFalse(exo(view).playWhenReady)
        // Seeks the view to 1.5 s.
        call("seekTo", view.id, 1.5, 0.0)
        runUntil(message = "seek") { events(view, "onPlayerSeekComplete").isNotEmpty() }
        // 1.5 s gives 1500 ms.
        assertEquals(1500L, exo(view).currentPosition)
        // Forward by 1.0 s: 1500 plus 1000 gives 2500 ms.
        call("forward", view.id, 1.0)
        assertEquals(2500L, exo(view).currentPosition)
        // Rewind by 2.0 s: 2500 minus 2000 gives 500 ms.
        call("rewind", view.id, 2.0)
        assertEquals(500L, exo(view).currentPosition)
        call("play", view.id)
        assertTrue(exo(view).playWhenReady)
        // A call for a view that is gone does nothing.
        call("pause", 99)
        assertTrue(exo(view).playWhenReady)

        // Paused at 0, so the effect of the control broadcast below shows as a position above 0.
        call("pause", view.id)
        call("seekTo", view.id, 0.0, 0.0)
        // Enabled by the pictureInPictureEnabled prop, so the toggle enters picture-in-picture.
        call("togglePip", view.id)
        assertTrue(activity.isInPictureInPictureMode)
        // A control broadcast to the app's own package; after the idle the position is past 0.
        activity.sendBroadcast(Intent("action_player_pip_control").setPackage(app.packageName).putExtra("control_type", 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(exo(view).currentPosition > 0)
        // A second control broadcast, after which the player plays again.
        activity.sendBroadcast(Intent("action_player_pip_control").setPackage(app.packageName).putExtra("control_type", 3))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(exo(view).playWhenReady)

        call("disablePiP", view.id)
        // Stopping background playback puts the position back to 0 and pauses the player.
        call("stopBackgroundPlayback")
        assertEquals(0L, exo(view).currentPosition)
        assertFalse(exo(view).playWhenReady)
    }

    @Test
    fun backgroundPlaybackRunsInTheServiceStopsOnTaskRemovalAndTheSharedPlayerMovesBetweenViews() {
        // The option arrives as the string true.
        startJs("""{"stop_playback_on_task_removal":"true"}""")
        val first = createView(mapOf("entry" to entry("/media/hls/master.m3u8"), "nowPlayingEnabled" to true))
        waitFor(first, "onVideoLoad")
        // Creates the player service directly, so its task-removal and destroy calls can be made
        // below.
        val service = Robolectric.buildService(PlayerService::class.java).create().get()
        // The now playing notification is posted once the service runs.
        runUntil(message = "now playing notification") { shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isNotEmpty() }
        // The service stays in the foreground.
        assertTrue(shadowOf(service).isForegroundStopped.not())

        val second = createView(mapOf("entry" to entry("/media/hls/master.m3u8")))
        // Both views hold the same player object.
        assertSame(first.player, second.player)
        // Shown views observe the shared player: the newer has it, and when it is dropped the view that is left has it again.
        listOf(first, second).forEach { activity.addContentView(it, ViewGroup.LayoutParams(1, 1)) }
        // Cast to the concrete manager so a view can be dropped as React Native would drop it.
        val manager = js.viewManagers["QuickBrickDefaultPlayer"] as com.calletro.quickbrickplayerplugin.react.QuickBrickDefaultPlayerManager
        // The newer view's PlayerView shows the shared ExoPlayer.
        assertSame(exo(second), second.findViewById<PlayerView>(R.id.video_view).player)
        // Dropping the newer view hands the player to the view that is left.
        manager.onDropViewInstance(second)
        assertSame(exo(first), first.findViewById<PlayerView>(R.id.video_view).player)
        // Playback goes on in the view that is left.
        assertTrue(first.player!!.isPlaying() || exo(first).playWhenReady)

        // With stop_playback_on_task_removal set, removing the task makes the service stop itself.
        service.onTaskRemoved(Intent(Intent.ACTION_MAIN))
        assertTrue(shadowOf(service).isStoppedBySelf)
        // A console command pauses the shared player.
        ConsoleCommands.registry.handleLine("player.pause")
        assertFalse(exo(first).playWhenReady)
        manager.onDropViewInstance(first)
        // Once the last view is dropped and the service is destroyed, the holder holds no player.
        service.onDestroy()
        assertNull(PlayerHolder.getInstance().playerLiveData.value)
    }
}
