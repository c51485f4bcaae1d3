/*
 * Robolectric tests of the JumpKit SDK against a JumpBackend, whose mock server routes a test can
 * replace and whose recorded requests the test reads back. Most tests call start(), which waits
 * for the backend to assign "installation-1". They then track events and wait with runUntil until
 * the events show up in posted /events bodies or in the local EventsService queue. The tests cover
 * batching and retries, experiment variables and goals, lifecycle events, ExoPlayer playback
 * tracking and a live-console WebSocket. The process lifecycle is shared across tests, so the test
 * that drives it puts a new registry in place afterwards.
 */
package jump

import android.app.Activity
import android.provider.Settings
import androidx.lifecycle.Lifecycle.Event.ON_CREATE
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_RESUME
import androidx.lifecycle.Lifecycle.Event.ON_START
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabelix.testing.FakeDecoders
import com.drabelix.testing.JumpBackend
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import jump.insights.core.JumpInsightsPrivate
import jump.insights.models.contextinformation.JKApplicationMetadata
import jump.insights.models.contextinformation.JKContextContent
import com.drabelix.testing.runUntil
import jump.bdd.EventsService
import jump.bdd.JumpKitDatabaseManager
import jump.conversion.JKDynamicVariable
import jump.conversion.core.tasks.SyncTask
import jump.insights.models.api.JKEvent
import jump.insights.models.contextinformation.JKContextUserInfo
import jump.insights.models.contextinformation.JKPlayerEventContext
import jump.insights.models.contextinformation.JKUserInfo
import jump.insights.models.contextinformation.JKUserSex
import jump.insights.models.contextinformation.JKUserType
import jump.insights.models.track.events.JKErrorEventType
import jump.insights.models.track.events.JKUserEventType
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class JumpKitTest {
    private val backend = JumpBackend()
    /**
     * A getter, so each read asks EventsService for the store of the current application.
     */
    private val events get() = EventsService.get(RuntimeEnvironment.getApplication())

    @After
    fun close() = backend.close()

    /** Every event that the SDK posted, in order. */
    private fun postedEvents() = backend.requests("/events").flatMap { request ->
        JSONArray(request.body.clone().readUtf8()).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    }

    private fun start() {
        JumpKit.start("app-key")
        // Waits for the id the backend hands out, so what follows runs against a registered
        // device.
        runUntil(message = "registration") { JumpKit.getInstallationId() == "installation-1" }
    }

    @Test
    fun startRegistersTheDeviceAndSendsItsEvents() {
        // Debug mode turns on the SDK's logging under the "[JumpKit]" tag, which the welcome check
        // reads.
        JumpKit.setDebugMode(true)
        start()
        assertTrue(ShadowLog.getLogsForTag("[JumpKit]").any { it.msg.contains("Welcome Jump Kit SDK") })
        val experiments = backend.requests("/experiments").first()
        assertEquals("app-key", experiments.getHeader("JUMP-App-Key"))
        assertTrue(experiments.getHeader("JUMP-Device")!!.isNotEmpty())

        JumpKit.insights.setUserInfo(JKUserInfo(JKUserType.REGISTERED, "user-7", "NL", null, JKUserSex.UNDEFINED, null))
        JumpKit.insights.setApplicationMetadata(JKApplicationMetadata("15", "Portal", "production", "1.0"))
        JumpKit.insights.track(JKEvent.newInstance(JKUserEventType.LOGIN, JKContextUserInfo("user-7", "NL", null, JKUserSex.UNDEFINED)))
        JumpKit.insights.track(JKEvent.newInstance(JKErrorEventType.JUMPKIT_ERROR))
        JumpKit.insights.trackContentToChromecast(JKPlayerEventContext(JKPlayerEventContext.Type.EXOPLAYER))
        // Waits for at least four posted events and an empty local batch, so nothing tracked is
        // still queued when the posts are read.
        runUntil(20_000, "events sent") { postedEvents().size >= 4 && events.findBatchToSend().isEmpty() }

        val posted = postedEvents()
        // Events are posted in the order they were tracked; the third one also carries a category
        // field.
        assertEquals(listOf(2001, 1002, 110001, 10005), posted.map { it.getInt("event") })
        assertEquals(110000, posted[2].getInt("category"))
        for (event in posted) {
            val metadata = event.getJSONObject("metadata")
            assertEquals("app-key", metadata.getString("JUMP-APP-KEY"))
            assertEquals("installation-1", metadata.getJSONObject("deviceInfo").getString("deviceUdid"))
        }
        assertEquals("user-7", posted[1].getJSONObject("metadata").getJSONObject("userInfo").getString("userId"))
        assertEquals("Portal", posted[1].getJSONObject("metadata").getJSONObject("applicationMetadata").getString("name"))
        // The event from the Chromecast tracking call reports "chromecast" as its device platform,
        // while the others are checked only for the app key and the installation id.
        assertEquals("chromecast", posted[3].getJSONObject("metadata").getJSONObject("deviceInfo").getString("devicePlatform"))
    }

    @Test
    fun eventsThatTheBackendRefusesStayForTheNextBatch() {
        // Every events post is refused with a 503 until the route is replaced.
        backend.server.routes["/events"] = { MockResponse().setResponseCode(503) }
        start()
        JumpKit.insights.track(JKEvent.newInstance(JKUserEventType.LOGOUT, JKContextUserInfo("user-7", "NL", null, JKUserSex.UNDEFINED)))
        runUntil(20_000, "a refused batch") { backend.requests("/events").isNotEmpty() }
        // Two events stay queued after the refused post, one more than the logout tracked here.
        assertEquals(2, events.findBatchToSend().size)

        // A partial success: failedRecordCount is 1 and only the second record has an errorCode,
        // so only that record stays queued.
        backend.server.routes["/events"] = { MockResponse().setBody("""{"failedRecordCount":1,"requestResponses":[{},{"errorCode":"E1"}]}""") }
        runUntil(20_000, "a partly accepted batch") { events.findBatchToSend().size == 1 }
        // The record left in the queue is the one with event code 1003.
        assertEquals(1003, events.findBatchToSend().single().event)
        // Clearing the databases also empties the queued events.
        JumpKitDatabaseManager.getInstance(RuntimeEnvironment.getApplication()).clearDatabases()
        assertTrue(events.findBatchToSend().isEmpty())
    }

    @Test
    fun variablesAndGoalsFollowTheRunningExperiment() {
        // The running experiment's variables cover string, integer, boolean, decimal, object and
        // array values, each looked up by name.
        backend.experiments = """{"running":[{"id":"e1","name":"Home","finished":false,"variant":{"id":"v2","name":"B"},
            "variables":[{"id":"x1","name":"title","value":"Hello B"},{"id":"x2","name":"rows","value":3},{"id":"x3","name":"dark","value":true},
            {"id":"x4","name":"ratio","value":1.5},{"id":"x5","name":"style","value":{"color":"red"}},{"id":"x6","name":"tabs","value":[{"tab":"a"},{"tab":"b"}]}],
            "goals":[{"id":"g1","name":"purchase","goal_type":0}]}],"finished":[]}"""
        JumpKit.conversion.activate(true)
        start()
        var timedOut: Boolean? = null
        // The callback gets whether the 5000 ms wait timed out; false means the experiments
        // arrived in time.
        JumpKit.conversion.waitForExperimentsToBecomeAvailable({ timedOut = it }, 5_000)
        runUntil(message = "experiments") { timedOut != null }
        assertFalse(timedOut!!)

        // Each typed lookup returns the experiment's value when the name exists and the default
        // otherwise, as "unknown" shows; "ratio" is read both as Double and as Float.
        assertEquals("Hello B", JKDynamicVariable.String("title", "Hello A"))
        assertEquals(3, JKDynamicVariable.Integer("rows", 1))
        assertEquals("fallback", JKDynamicVariable.String("unknown", "fallback"))
        assertEquals(true, JKDynamicVariable.Boolean("dark", false))
        assertEquals(1.5, JKDynamicVariable.Double("ratio", 0.0), 0.0)
        assertEquals(1.5f, JKDynamicVariable.Float("ratio", 0f), 0f)
        assertEquals("red", JKDynamicVariable.JSONObject("style", JSONObject()).getString("color"))
        assertEquals("b", JKDynamicVariable.JSONArray("tabs", JSONArray()).getJSONObject(1).getString("tab"))
        var loadedAlready: Boolean? = null
        // Asked again without a timeout once the experiments are loaded, the callback gets false.
        JumpKit.conversion.waitForExperimentsToBecomeAvailable { loadedAlready = it }
        runUntil(message = "the answer without timeout") { loadedAlready != null }
        assertFalse(loadedAlready!!)
        JumpKit.conversion.trackGoal("purchase")
        // An unknown goal name adds nothing: the metadata below holds exactly one unique goal.
        JumpKit.conversion.trackGoal("no such goal")

        // Runs the sync task directly so the metadata is posted now.
        SyncTask(RuntimeEnvironment.getApplication()).execute()
        runUntil(message = "metadata") { backend.requests("/metadata").isNotEmpty() }
        // Read without clone, since this body is read only once.
        val metadata = JSONObject(backend.requests("/metadata").single().body.readUtf8())
        val goal = metadata.getJSONObject("goals").getJSONArray("uniques").getJSONObject(0)
        assertEquals(listOf("g1", "v2"), listOf(goal.getString("goal_id"), goal.getString("variant_id")))
        assertEquals(1, metadata.getJSONObject("goals").getJSONArray("uniques").length())
        assertEquals("v2", metadata.getJSONObject("variants").getJSONArray("uniques").getJSONObject(0).getString("variant_id"))
    }

    @Test
    fun theAppsLifecycleIsSentByItself() {
        start()
        // The cast gives the test a registry it can drive by hand.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        try {
            // Steps the process lifecycle from created to stopped, so the SDK sees the app come to
            // the foreground and then go to the background.
            for (event in listOf(ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP)) lifecycle.handleLifecycleEvent(event)
            // An activity is also set up, finished and paused.
            Robolectric.buildActivity(Activity::class.java).setup().apply { get().finish() }.pause()
            // containsAll waits for the three lifecycle event codes in any order.
            runUntil(20_000, "lifecycle events") { postedEvents().map { it.getInt("event") }.containsAll(listOf(2003, 2002, 2004)) }
        } finally {
            // The process lifecycle lives as long as the test process; the next test gets a new one.
            ProcessLifecycleOwner::class.java.getDeclaredField("registry").apply { isAccessible = true }
                .set(ProcessLifecycleOwner.get(), LifecycleRegistry(ProcessLifecycleOwner.get()))
        }
    }

    @Test
    fun aFailedExperimentsCallIsKeptAndRetried() {
        // The first /experiments call has its connection dropped at the start; later calls fall
        // through to the backend's own handler, saved in answer.
        var first = true
        val answer = backend.server.routes.getValue("/experiments")
        backend.server.routes["/experiments"] = {
            if (first) MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START).also { first = false } else answer(it)
        }
        JumpKit.start("app-key")
        // Allows up to 60 seconds for the retry.
        runUntil(60_000, "the retry") { JumpKit.getInstallationId() == "installation-1" }
        // Exactly two calls: the dropped one and the one retried.
        assertEquals(2, backend.requests("/experiments").size)
    }

    @Test
    fun aPlayersPlaybackIsTracked() {
        start()
        // The SMIL tracking data holds key=value pairs split by "|"; pgid p1 and uids u9 are
        // checked below as the content id and the user id.
        JumpInsightsPrivate.getInstance().setComcastSmilInfo("""<smil><param name="trackingData" value="pgid=p1|uids=u9|rc=NL"/></smil>""")
        FakeDecoders.install()
        val app = RuntimeEnvironment.getApplication()
        val player = ExoPlayer.Builder(app).build()
        // Attaches the player through the ExoPlayer extension's JumpKit, a different class from
        // jump.JumpKit used elsewhere in these tests.
        jump.exoplayerextension.JumpKit.insights.setVideoPlayer(player)
        player.setMediaItem(MediaItem.fromUri(backend.server.url("/media/progressive.mp4")))
        player.prepare()
        player.play()
        // Waits for more than 500 ms of playback before the wall-clock pause below.
        runUntil(message = "playing") { player.currentPosition > 500 }
        // Playback intervals are counted in whole seconds of wall-clock time.
        Thread.sleep(1_100)
        player.pause()
        runUntil(message = "paused") { !player.isPlaying }
        jump.exoplayerextension.JumpKit.insights.trackTimeshiftEvent(30)
        // Tracks a 30-second timeshift and a cast to Chromecast while the player is paused.
        jump.exoplayerextension.JumpKit.insights.sendContentToChromecast()
        player.play()
        // Seeking to 5500 ms takes playback to its end, which the next wait expects.
        player.seekTo(5_500)
        runUntil(message = "ended") { player.playbackState == Player.STATE_ENDED }
        // The player is detached before it is released.
        jump.exoplayerextension.JumpKit.insights.setVideoPlayer(null)
        player.release()

        val broken = ExoPlayer.Builder(app).build()
        // The content info is set before the second player is attached, so its events carry the
        // content id "c2".
        jump.exoplayerextension.JumpKit.insights.setContentInfo(JKContextContent("c2", "Broken", "", null, null, null, null, null, null, null))
        jump.exoplayerextension.JumpKit.insights.setVideoPlayer(broken)
        broken.setMediaItem(MediaItem.fromUri(backend.server.url("/media/missing.mp4")))
        broken.prepare()
        // The event codes that must be among the posts, in any order.
        val expected = listOf(10005, 10006, 10007, 10013, 10008, 10010, 10009)
        // On timeout, rethrows with the codes actually posted, so the failure shows which ones are
        // missing.
        runCatching { runUntil(30_000, "player events") { postedEvents().map { it.getInt("event") }.containsAll(expected) } }
            .onFailure { throw AssertionError("${postedEvents().map { it.getInt("event") }}", it) }
        broken.release()

        // The first start event comes from the SMIL data; the second one reports "chromecast" as
        // its device platform.
        val started = postedEvents().filter { it.getInt("event") == 10005 }
        assertEquals("p1", started[0].getJSONObject("contextInformation").getJSONObject("playerInfo").getString("contentId"))
        assertEquals("u9", started[0].getJSONObject("metadata").getJSONObject("userInfo").getString("userId"))
        assertEquals("chromecast", started[1].getJSONObject("metadata").getJSONObject("deviceInfo").getString("devicePlatform"))
        assertEquals("c2", postedEvents().first { it.getInt("event") == 10009 }.getJSONObject("contextInformation").getJSONObject("playerInfo").getString("contentId"))
    }

    @Test
    fun theLiveConsolePushesAnExperimentAndHearsItsUse() {
        // Thread-safe, because the WebSocket listener adds to it on the mock server's threads
        // while the test reads it.
        val heard = CopyOnWriteArrayList<String>()
        // The console route upgrades to a WebSocket that greets on open and records every client
        // message.
        backend.server.routes["/cable"] = {
            MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send("""{"type":"welcome"}""")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    heard += text
                    // Once a message containing "subscribe" arrives, pushes an experiment whose
                    // "title" variable is "Hello live".
                    if (text.contains("subscribe")) webSocket.send("""{"message":{"experiment":{"id":"e9","name":"Live",
                        "finished":false,"variant":{"id":"v9","name":"Pushed"},"variables":[{"id":"x9","name":"title","value":"Hello live"}]}}}""")
                }
            })
        }
        // Points the live console at the mock server through a system property, with the http:
        // scheme switched to ws:.
        System.setProperty("jump.liveconsole.url", backend.server.url("/cable").replace("http:", "ws:"))
        // A device has an Android id; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        JumpKit.setLiveConsole(true)
        JumpKit.start("app-key")
        // Passes once the pushed value replaces the default; reading the variable here is the use
        // that the next wait expects to see reported as visit_variable.
        runUntil(message = "the pushed experiment") { JKDynamicVariable.String("title", "Hello A") == "Hello live" }
        runUntil(message = "the variable's use") { heard.any { it.contains("visit_variable") } }
        // The first message the server hears names the Conversion::LiveConsoleChannel channel.
        assertTrue(heard.first(), heard.first().contains("Conversion::LiveConsoleChannel"))
        assertTrue(heard.any { it.contains("experiment_received") })
    }
}
