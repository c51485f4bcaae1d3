/*
 * Runs the Kaltura player plug-in under Robolectric. A manifest entry starts the plug-in, and its
 * parsed configuration and its entry parser are checked directly. The React Native package is then
 * started so that views built through its view manager play media from a local server. Each
 * playback test loads its manifest first, then calls startJs, then creates one view with tag 7;
 * events are read back from the calls the JS side received, and module commands address that tag.
 * Waiting polls until an event appears, and the main looper is idled after props and commands so
 * posted work has run before the asserts.
 */
package com.calletro

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calletro.analytics.youbora.YouboraAnalyticsAgent
import com.calletro.kalturaplugin.KalturaPlayerPlugin
import com.calletro.kalturaplugin.KalturaPlayerReactPackage
import com.calletro.kalturaplugin.kaltura.config.PlayableDataParser
import com.calletro.kalturaplugin.R
import com.calletro.kalturaplugin.api.IPlayer
import com.calletro.kalturaplugin.react.QBKalturaPlayerView
import com.calletro.kalturaplugin.react.tv.QBKalturaTvPlayerView
import com.calletro.plugin_manager.PluginManager
import com.calletro.storage.LocalStorage
import com.drabelix.testing.MediaServer
import com.drabelix.testing.runUntil
import com.drabelix.testing.startAppSdkForPlayback
import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.ReactChoreographer
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.google.android.exoplayer2.ExoPlayer
import com.kaltura.playkit.plugins.ima.IMAConfig
import com.kaltura.tvplayer.KalturaOttPlayer
import com.kaltura.tvplayer.KalturaPlayer
import hoststandins.reactnative.CatalystInstanceStandIn
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Kaltura player plug-in's start from its configuration, and the entries that it plays. */
@RunWith(RobolectricTestRunner::class)
class KalturaPluginTest {
    /**
     * The Robolectric application, which the SDK start, the UI mode service and the local storage
     * all use.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Serves the test media and any routes a test adds; it is closed in stop after the players are
     * released.
     */
    private val media = MediaServer()
    /**
     * Set only by startJs, so the helpers that read views, events or module calls need startJs to
     * have run first.
     */
    private lateinit var js: CatalystInstanceStandIn
    /**
     * Built and resumed on first use and then reused, so the view context, the current activity
     * and the picture-in-picture checks all see the same activity.
     */
    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }

    /**
     * Runs before each test, so every test starts from a freshly started SDK.
     */
    @Before
    fun start() {
        startAppSdkForPlayback(app)
    }

    /**
     * Every view createAnyView made, so that stop can release its player; the tests create at most
     * one view each.
     */
    private val views = mutableListOf<View>()

    /** A player still loading would keep the media server's connections open. */
    @After
    fun stop() {
        // The cast takes each view that is not a QBKalturaPlayerView to be the TV view, and a view
        // without a player is skipped by the safe call.
        views.forEach { (if (it is QBKalturaPlayerView) it.player else (it as QBKalturaTvPlayerView).getPlayer())?.release() }
        // Closed only after the releases above, so no player is still fetching from it.
        media.close()
    }

    /** The package through the host's stand-in, with the activity that React Native's host would have resumed; off TV unless asked. */
    private fun startJs(tv: Boolean = false) {
        // Only the phone case forces the normal UI mode; with tv set, the mode is left as the SDK
        // start set it, and the TV test gets the TV view type from the same manager.
        if (!tv) shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        js = CatalystInstanceStandIn.start(app, KalturaPlayerReactPackage())
        // The activity is set before any view is made, because the themed context in createAnyView
        // and the togglePip command both work on it.
        js.setCurrentActivity(activity)
    }

    /**
     * Narrows createAnyView to the phone view type for the tests that are not on TV.
     */
    private fun createView(props: Map<String, Any?>): QBKalturaPlayerView = createAnyView(props)

    /**
     * The manager's type argument is the caller's choice of view type, so a wrong choice fails
     * only at the assignment in the caller.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <V : View> createAnyView(props: Map<String, Any?>): V {
        // Both the phone and the TV view come from the manager named KalturaPlayerView; which type
        // it builds depends on the UI mode set in startJs.
        val manager = js.viewManagers["KalturaPlayerView"] as ViewManager<V, *>
        // Tag 7 is fixed because each test makes a single view; module calls then address it as 7,
        // and 99 stands for a view that does not exist.
        val view = manager.createView(7, ThemedReactContext(js.context, activity), null, null, null)
        // The view's id mirrors its tag, so code that reads the tag from the view finds 7.
        view.id = 7
        views += view
        // Registered under its tag before any props, so the events and commands the props trigger
        // can resolve the view.
        js.addView(7, view)
        setProps(view, props)
        return view
    }

    /**
     * Applies props the way the React Native bridge does, as a diff map built from a plain Kotlin
     * map, so it works for initial and later changes alike.
     */
    @Suppress("UNCHECKED_CAST")
    private fun setProps(view: View, props: Map<String, Any?>) {
        (js.viewManagers["KalturaPlayerView"] as ViewManager<View, *>).updateProperties(view, ReactStylesDiffMap(Arguments.makeNativeMap(props)))
        // Runs the work the prop setters posted to the main thread, so callers can assert straight
        // after.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** An HLS film with Dutch subtitles, as the media server gives it. */
    private fun subtitledFilm(): String {
        // A master playlist with one Dutch subtitle rendition in the group subs and one video
        // variant that links to that group; the variant points at the server's HLS media playlist.
        media.routes["/film/master.m3u8"] = { MockResponse().setHeader("Content-Type", "application/x-mpegURL").setBody(
            "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"Nederlands\",LANGUAGE=\"nl\",URI=\"subs.m3u8\"\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=20000,RESOLUTION=64x36,CODECS=\"avc1.64000a,mp4a.40.2\",SUBTITLES=\"subs\"\n${media.url("/media/hls/index.m3u8")}\n") }
        // The subtitle media playlist: one 6 s WebVTT segment, closed by ENDLIST so it is not
        // treated as live.
        media.routes["/film/subs.m3u8"] = { MockResponse().setHeader("Content-Type", "application/x-mpegURL").setBody(
            "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\n${media.url("/media/subs_nl.vtt")}\n#EXT-X-ENDLIST\n") }
        // Both routes resolve against the same server, so the relative subs.m3u8 in the master
        // finds the route above.
        return media.url("/film/master.m3u8")
    }

    /**
     * Events are matched by name only, not by view tag, which is enough because each test has one
     * view; the payload is the third argument and may be null.
     */
    private fun events(name: String) =
        js.calls("RCTEventEmitter", "receiveEvent").filter { it.args[1] == name }.map { it.args[2] as Map<*, *>? }

    /**
     * Polls for up to 10 s by default; the name also serves as the timeout message.
     */
    private fun waitFor(name: String, timeoutMs: Long = 10_000) = runUntil(timeoutMs, name) { events(name).isNotEmpty() }

    /**
     * The player implementation behind the view's IPlayer is a KalturaPlayer here, and the
     * double-bang fails the test if the view has no player yet.
     */
    private fun kaltura(view: QBKalturaPlayerView) = view.player!!.getPlayerImpl() as KalturaPlayer

    private fun exo(view: QBKalturaPlayerView) = exo(view.player!!)

    /**
     * Reads the private field exo of the player implementation by reflection, to check playback
     * state that the plug-in's own API does not expose.
     */
    private fun exo(player: IPlayer) = ReflectionHelpers.getField<ExoPlayer>(player.getPlayerImpl(), "exo")

    /**
     * Each module command is followed by an idle of the main looper, so its effect on the player
     * is visible at once.
     */
    private fun call(method: String, vararg args: Any?) = js.call("QBKalturaPlayerModule", method, *args).also {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Loads a manifest with the player entry alone and returns the plug-in instance that the load
     * created; the double-bang fails if the load made none.
     */
    private fun plugin(configuration: String): KalturaPlayerPlugin {
        loadManifest(pluginEntry("KalturaPlayerPlugin", "player", KalturaPlayerPlugin::class.java, configuration))
        return KalturaPlayerPlugin.instance!!
    }

    @Test
    fun thePluginStartsTheSdkFromItsConfiguration() {
        // Configuration values arrive as JSON strings and numbers: the string 4711 becomes the Int
        // 4711, and the number 0 for autofit becomes false.
        val plugin = plugin("""{"partner_id":"4711","server_url_ott":"http://ott.test/api/","player_type":"ott","ks_storage_key":"user.ks","use_ott_formats":true,"is_autofit_enabled":0}""")
        assertEquals(4711, plugin.partnerId)
        assertEquals(KalturaPlayer.Type.ott, plugin.type)
        assertEquals("user.ks", plugin.ksStorageKey)
        assertTrue(plugin.useOTTFormats)
        assertFalse(plugin.isAutoFitEnabled)
        // The SDK's partner settings take their server URL and partner id from this configuration,
        // which shows the plug-in started the OTT SDK itself.
        assertEquals("http://ott.test/api/", KalturaOttPlayer.partner!!.serverUrl)
        assertEquals(4711, KalturaOttPlayer.partner!!.partnerId)
    }

    @Test
    fun entriesGiveTheirIdSourceLiveResumeTimeOttFormatsAndAds() {
        // Uses the OTT type with OTT formats on, so the entry's OTT extension supplies the id and
        // the formats.
        plugin("""{"player_type":"ott","use_ott_formats":true}""")
        // One VOD entry that carries a source URL, a resume time, an OTT media id with formats,
        // and three ads given as a list with numeric and named offsets.
        val vod = PlayableDataParser.parse(hashMapOf(
            "content" to hashMapOf("src" to "https://cdn.test/p/1/entryId/0_abc/format/a.m3u8"),
            "extensions" to hashMapOf("resumeTime" to 12.5, "Kaltura" to hashMapOf("OTT" to hashMapOf("mediaId" to "991", "formats" to "HD,SD")),
                "video_ads" to listOf(mapOf("offset" to 90, "ad_url" to "https://ads.test/vast"), mapOf("offset" to "postroll", "ad_url" to "https://ads.test/post"), mapOf("offset" to "preroll", "ad_url" to "https://ads.test/pre")))))
        // The OTT media id 991 wins over the id found in the source URL.
        assertEquals("991", vod.entryId)
        // The single source takes its id from the path segment after entryId, here 0_abc.
        assertEquals("0_abc", vod.sources!!.single().id)
        // The formats string HD,SD is split at the comma into two entries.
        assertEquals(listOf("HD", "SD"), vod.formats)
        // The resume time is cut to whole seconds: 12.5 gives 12.
        assertEquals(12L, vod.startPosition)
        assertFalse(vod.isLive)
        // The ad list becomes an inline ads response with one time offset per ad: 90 s gives
        // 00:01:30.000, postroll gives end and preroll gives start; the message shows the whole
        // response if any is missing.
        assertTrue(vod.adsResponse!!, vod.adsResponse!!.contains("timeOffset=\"00:01:30.000\"") && vod.adsResponse!!.contains("timeOffset=\"end\"") && vod.adsResponse!!.contains("timeOffset=\"start\""))
        // With an ads list there is no single ad URL.
        assertNull(vod.adUrl)

        // A numeric id and an ads value that is a plain string instead of a list.
        val live = PlayableDataParser.parse(hashMapOf("id" to 42.0, "extensions" to hashMapOf("live" to true, "video_ads" to "https://ads.test/vmap")))
        // The id 42.0 comes back as 42, with no decimal part.
        assertEquals("42", live.entryId)
        assertTrue(live.isLive)
        // A string ads value is kept as the ad URL, unlike the list above.
        assertEquals("https://ads.test/vmap", live.adUrl)
    }

    @Test
    fun aUrlEntryPlaysWithItsDrmAndAdsSendsItsEventsAndTakesModuleCommands() {
        // Stored in the user namespace under id, which the analytics entry's key user.id refers
        // to; it comes back as the username at 206.
        LocalStorage.set("id", "viewer-7", "user")
        // The player in basic mode plus two analytics entries; watcher records what the player
        // reports, and the test reads that record below.
        loadManifest(pluginEntry("KalturaPlayerPlugin", "player", KalturaPlayerPlugin::class.java, """{"player_type":"basic"}"""),
            pluginEntry("youbora", "analytics", YouboraAnalyticsAgent::class.java, """{"account_code":"acme","user_identity_storage_key":"user.id"}"""),
            pluginEntry("watcher", "analytics", PlayerWatcher::class.java))
        startJs()
        // The entry carries a Widevine license URI on the media server, a single ad tag, a resume
        // time of 3 s, and picture-in-picture turned on.
        val view = createView(mapOf("entry" to mapOf("id" to "film", "content" to mapOf("src" to media.url("/media/progressive.mp4"),
            "drm" to listOf(mapOf("scheme" to "WidevineCENC", "licenseUri" to media.url("/license")))),
            "extensions" to mapOf("video_ads" to "https://ads.test/tag", "resumeTime" to 3.0)), "pictureInPictureEnabled" to true))
        waitFor("onVideoLoad")
        // The resume time of 3.0 s means the player starts at 3000 ms or later.
        assertTrue(exo(view).currentPosition >= 3000)
        // The progress ticks each second of the main looper's clock: the second passes at once, long
        // before the 6 s film could end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The progress event shows the tick from the idle above reached JS.
        waitFor("onVideoProgress")
        assertTrue(events("onTracksChanged").isNotEmpty())
        // The DRM license URI from the entry reaches the media item that ExoPlayer plays.
        assertEquals(media.url("/license"), exo(view).currentMediaItem!!.localConfiguration!!.drmConfiguration!!.licenseUri.toString())
        // The single ad tag from the entry becomes the ad tag URL of the IMA plug-in
        // configuration.
        assertEquals("https://ads.test/tag", (kaltura(view).pluginConfigs.getPluginConfig("ima") as IMAConfig).adTagUrl)
        val youbora = kaltura(view).pluginConfigs.getPluginConfig("youbora") as Bundle
        // The account code comes from the analytics configuration and the username from local
        // storage, via the storage key.
        assertEquals(listOf("acme", "viewer-7"), listOf(youbora.getString("accountCode"), youbora.getString("username")))
        // The plug-in manager holds the watcher instance it created from the manifest.
        val watcher = PluginManager.getInstance().getInitiatedPlugin("watcher")!!.instance as PlayerWatcher
        // The watcher saw the player being created and at least one progress report; its record is
        // the failure message.
        assertTrue(watcher.seen.toString(), "create" in watcher.seen && watcher.seen.any { it.startsWith("progress") })

        // Addresses the view by its tag 7.
        call("pause", 7)
        assertFalse(exo(view).playWhenReady)
        // A call for a view that is gone does nothing.
        call("play", 99)
        assertFalse(exo(view).playWhenReady)
        // The 6 s film may have ended already, and its end rewinds to 0: that seek is not this one.
        val seeks = events("onPlayerSeekStart").size
        // Seeks the view with tag 7 to 1.0 s.
        call("seekTo", 7, 1.0, 0.0)
        runUntil(message = "seek completed") { events("onPlayerSeekComplete").isNotEmpty() }
        // Only the seek starts after the count taken above are checked, and there must be exactly
        // one, at 1.0 s within 0.01.
        assertEquals(1.0, events("onPlayerSeekStart").drop(seeks).single()!!["seekTime"] as Double, 0.01)
        // Picture-in-picture was enabled by the pictureInPictureEnabled prop, so the toggle puts
        // the activity into that mode.
        call("togglePip", 7)
        assertTrue(activity.isInPictureInPictureMode)
        // A picture-in-picture control broadcast to the app's own package; after the idle the
        // player plays again, as the next check shows.
        activity.sendBroadcast(Intent("action_player_pip_control").setPackage(app.packageName).putExtra("control_type", 3))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(exo(view).playWhenReady)
        // Up to 20 s, since the film has to play to its end from wherever it is.
        waitFor("onVideoEnd", 20_000)
        assertTrue("finish" in watcher.seen)

        // Taken while the view still has its player, so the check below reads the player the view
        // was using.
        val kalturaPlayer = kaltura(view)
        view.onDetachedFromRN()
        // Reads the private registrations list of the Kaltura player and the group id of each
        // registration.
        val owners = ReflectionHelpers.getField<List<Any>>(kalturaPlayer, "registrations").map { ReflectionHelpers.getField<Any>(it, "groupId") }
        // After the view detaches, exactly one registration is left, and its owner is the Youbora
        // builder.
        assertEquals(listOf<Any>(com.calletro.analytics.youbora.kaltura.YouboraKalturaBuilder), owners)
    }

    @Test
    fun anOvpEntryIdLoadsFromThePartnersServerAndAMissingOneReachesJsAsAnError() {
        // The HLS fixture with each seg reference made absolute on the media server, so its
        // segments load from there wherever the playlist is served.
        val playlist = javaClass.getResourceAsStream("/media/hls/index.m3u8")!!.bufferedReader().readText().replace("seg", media.url("/media/hls/seg"))
        // Routed at the path the OVP player requests for entry 0_abc under the partner's server
        // URL configured below.
        media.routes["/ovp/entryId/0_abc/playlist.m3u8"] = { MockResponse().setHeader("Content-Type", "application/x-mpegURL").setBody(playlist) }
        loadManifest(pluginEntry("KalturaPlayerPlugin", "player", KalturaPlayerPlugin::class.java, """{"player_type":"ovp","server_url_ovp":"${media.url("/ovp/")}"}"""))
        startJs()
        // An id alone makes an OVP entry, which the player loads from the partner's server.
        val view = createView(mapOf("entry" to mapOf("id" to "0_abc")))
        waitFor("onVideoLoad")
        // Swaps the entry in place on the same view; 0_gone has no route, and the failure reaches
        // JS as onVideoError.
        view.setPlayableItem(Arguments.makeNativeMap(mapOf<String, Any>("id" to "0_gone")))
        waitFor("onVideoError")
    }

    @Test
    fun anOttAssetLoadsFromThePartnersServerWithTheStoredKs() {
        // Same rewrite as in the OVP test, so segment requests reach the media server.
        val playlist = javaClass.getResourceAsStream("/media/hls/index.m3u8")!!.bufferedReader().readText().replace("seg", media.url("/media/hls/seg"))
        // The path the OTT player requests for asset 991 under the server URL set in the
        // configuration.
        media.routes["/api/assetId/991/playlist.m3u8"] = { MockResponse().setHeader("Content-Type", "application/x-mpegURL").setBody(playlist) }
        loadManifest(pluginEntry("KalturaPlayerPlugin", "player", KalturaPlayerPlugin::class.java,
            """{"player_type":"ott","server_url_ott":"${media.url("/api/")}","ks_storage_key":"user.ks"}"""))
        // Stored before startJs so it is there when the view's player builds its request; the key
        // user.ks names key ks in namespace user.
        LocalStorage.set("ks", "session-1", "user")
        startJs()
        createView(mapOf("entry" to mapOf("id" to "991", "extensions" to mapOf("resumeTime" to 2.0))))
        waitFor("onVideoLoad")
        // The stored KS travels as the ks query parameter of the asset request.
        assertEquals("session-1", media.requests.first { it.path!!.startsWith("/api/assetId/991/") }.requestUrl!!.queryParameter("ks"))
        // The load event reports a current time at or after the resume time of 2.0 s.
        assertTrue(events("onVideoLoad").toString(), events("onVideoLoad").last()!!["currentTime"] as Double >= 2.0)
    }

    @Test
    fun subtitlesInTheChosenLanguageAreSelectedWhenTheTracksCome() {
        loadManifest(pluginEntry("KalturaPlayerPlugin", "player", KalturaPlayerPlugin::class.java, """{"player_type":"basic"}"""))
        startJs()
        // The subtitlesLanguage prop asks for Dutch before the tracks are known.
        createView(mapOf("entry" to mapOf("content" to mapOf("src" to subtitledFilm())), "subtitlesLanguage" to "nl"))
        // The Dutch track sits at index 1 of the reported text tracks, and the poll waits until
        // that index is selected.
        runUntil(message = "Dutch subtitles") { events("onTracksChanged").any { (it!!["selectedTextTrack"] as Number).toInt() == 1 } }
        // Confirms that index 1 of the last reported text tracks is the Dutch one.
        assertEquals("nl", (events("onTracksChanged").last()!!["textTracks"] as List<*>).map { (it as Map<*, *>)["language"] }[1])
    }

    @Test
    fun onTvTheViewTakesDpadKeysAndPlayerStatesAndItsBackButtonReachesJs() {
        loadManifest(pluginEntry("KalturaPlayerPlugin", "player", KalturaPlayerPlugin::class.java, """{"player_type":"basic"}"""))
        // Keeps the TV UI mode, so the same manager builds the TV view.
        startJs(tv = true)
        // The TV view shows the entry's title and summary and plays the subtitled film.
        val view = createAnyView<QBKalturaTvPlayerView>(mapOf("entry" to mapOf("title" to "Film", "summary" to "About", "content" to mapOf("src" to subtitledFilm()))))
        assertEquals("Film", view.findViewById<TextView>(R.id.player_title).text.toString())
        waitFor("onVideoLoad")
        // The TV view exposes its player through getPlayer, not through a property.
        val exo = exo(view.getPlayer())
        // The view's own controls, not a hidden controller's, take the icons, the clicks and the progress.
        val controls = view.findViewById<View>(R.id.kaltura_player_controller)
        // A second of looper time lets the controls' progress bar pick up the duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The duration field of the controls' own progress bar is set, which shows these controls
        // are bound to the player.
        assertTrue(ReflectionHelpers.getField<Long>(controls.findViewById(R.id.exo_progress), "duration") > 0)

        // The key is consumed by the view, and the player is left paused.
        assertTrue(view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)))
        assertFalse(exo.playWhenReady)
        // Leaving the app and coming back keeps the user's pause, and plays again what the host
        // paused; the last host pause stops the UI manager's frames, which the resume started.
        ReactChoreographer.initialize()
        // A pause and resume while the user had paused leaves the player paused.
        js.context.onHostPause()
        js.context.onHostResume(activity)
        assertFalse(exo.playWhenReady)
        // Now playing, so the host pause that follows pauses the player and the next resume plays
        // it again.
        view.getPlayer().setPlayWhenReady(true)
        js.context.onHostPause()
        assertFalse(exo.playWhenReady)
        js.context.onHostResume(activity)
        assertTrue(exo.playWhenReady)
        // Paused by the user again, then the host pauses, so the key and prop commands below start
        // from a paused player.
        view.getPlayer().setPlayWhenReady(false)
        js.context.onHostPause()
        // A fast-forward key sent through the onKeyChanged prop puts the position within 100 ms of
        // the end.
        setProps(view, mapOf("onKeyChanged" to mapOf("keyCode" to KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)))
        assertTrue(exo.currentPosition > exo.duration - 100)
        // The RW player state rewinds to the start.
        setProps(view, mapOf("playerState" to "RW"))
        assertEquals(0L, exo.currentPosition)
        // The START player state makes the player play.
        setProps(view, mapOf("playerState" to "START"))
        assertTrue(exo.playWhenReady)
        // The fast-forward button has its icon, and a click moves to within 100 ms of the end,
        // like the key above.
        controls.findViewById<ImageButton>(R.id.exo_ffwd).apply { assertNotNull(drawable) }.performClick()
        assertTrue(exo.currentPosition > exo.duration - 100)
        // The rewind button has its icon, and a click goes back to 0.
        controls.findViewById<ImageButton>(R.id.exo_rew).apply { assertNotNull(drawable) }.performClick()
        assertEquals(0L, exo.currentPosition)

        val subtitles = view.findViewById<ImageButton>(R.id.subtitles_button)
        // The first click leaves no text track selected, which is shown as -1.
        subtitles.performClick()
        assertEquals(-1, view.getPlayer().getTracksState()!!.textSelection)
        // The second click selects the Dutch track; the idle lets the selection take effect.
        subtitles.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The selection index points at the Dutch entry of the text track list.
        assertEquals("nl", view.getPlayer().getTracksState()!!.run { listText[textSelection].language })

        // The back button sends an onTvKeyDown event to JS through the device event emitter.
        view.findViewById<ImageButton>(R.id.back_button).performClick()
        // The last emitted call's arguments are the event name and its payload.
        val (name, key) = js.calls("RCTDeviceEventEmitter", "emit").last().args
        assertEquals("onTvKeyDown", name)
        // 4 is the value of KeyEvent.KEYCODE_BACK.
        assertEquals(4, ((key as Map<*, *>)["keyCode"] as Number).toInt())
    }
}
