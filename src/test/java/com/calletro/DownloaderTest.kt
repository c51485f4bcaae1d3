/*
 * Robolectric tests that drive offline downloads the way JavaScript would. Calls go to
 * OfflineContentModule through js, and each reply is awaited while started services run. Results
 * are read from the replies, the emitted device events, the notifications and the media server's
 * request log. Other tests check cached playback, the migration of a legacy action file, and the
 * Cast receiver id.
 */
package com.calletro

import android.app.NotificationManager
import com.calletro.chromecastaction.CalletroCastOptionsProvider
import com.calletro.chromecastaction.ChromecastActionPlugin
import com.calletro.downloader.DownloaderManager
import com.calletro.downloader.reactnative.DownloadManagerPackage
import com.drabelix.testing.MediaServer
import com.drabelix.testing.runStartedServices
import com.drabelix.testing.runUntil
import com.drabelix.testing.startAppSdkForPlayback
import com.drabelix.testing.stopStartedServices
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.gms.cast.CastMediaControlIntent
import hoststandins.reactnative.CatalystInstanceStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.DataOutputStream
import java.io.File

/** The app SDK's offline downloads through their React Native module, the download service, and the Cast options. */
@RunWith(RobolectricTestRunner::class)
class DownloaderTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One media server for each test instance, closed in stop after the services are stopped.
     */
    private val media = MediaServer()
    private lateinit var js: CatalystInstanceStandIn

    @Before
    fun start() {
        startAppSdkForPlayback(app)
    }

    @After
    fun stop() {
        stopStartedServices()
        media.close()
    }

    /** The offline content button plug-in gives the download notifications their texts. */
    private fun startJs() {
        loadManifest(pluginEntry("offline-content-button", "general"))
        // Every later module call goes through js.
        js = CatalystInstanceStandIn.start(app, DownloadManagerPackage())
    }

    /**
     * Waits until the call's promise is settled and runs started services on each pass, since the
     * module's work goes on in the download service. The reply is returned so callers can read
     * either its resolved or its rejected value.
     */
    private fun call(method: String, vararg args: Any?) = js.call("OfflineContentModule", method, *args).also { reply ->
        runUntil(message = method) { runStartedServices(); reply.isDone }
    }

    /**
     * The state field of getState's single resolved value, or null when the reply was not
     * resolved.
     */
    private fun state(id: String) = (call("getState", id).resolved?.single() as Map<*, *>?)?.get("state")

    /**
     * Returns the single value that enqueue resolves, such as the identifier with state PREPARING.
     */
    private fun enqueue(id: String, path: String) =
        call("enqueue", mapOf("title" to "Film $id", "src" to media.url(path), "id" to id)).resolved!!.single()

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun hlsDashAndProgressiveStreamsAreDownloadedWithTheirEventsThenCancelledAndDeleted() {
        startJs()
        // A new enqueue resolves at once with PREPARING, before any media is fetched.
        assertEquals(mapOf("identifier" to "dash", "state" to "PREPARING"), enqueue("dash", "/media/dash/manifest.mpd"))
        enqueue("hls", "/media/hls/master.m3u8")
        enqueue("file", "/media/progressive.mp4")
        // Three streams get 20 s, and each pass runs the services again so the downloads keep
        // moving.
        runUntil(20_000, "downloads completed") { runStartedServices(); listOf("dash", "hls", "file").all { state(it) == "COMPLETED" } }
        // The request log shows that the last DASH chunk and an HLS segment were fetched.
        assertTrue(media.paths().containsAll(listOf("/media/dash/chunk-stream0-00003.m4s", "/media/hls/seg2.ts")))
        val all = call("getAllStates").resolved!!.single() as List<*>
        assertEquals(setOf("dash", "hls", "file"), all.map { (it as Map<*, *>)["identifier"] }.toSet())
        // Pairs each emitted event name with the state in its payload.
        val events = js.calls("RCTDeviceEventEmitter", "emit").map { it.args[0] to (it.args[1] as Map<*, *>)["state"] }
        assertTrue(events.toString(), ("OfflineContentModule:ItemStateChanged" to "COMPLETED") in events)

        // delete resolves with NOT_EXISTS right away, whereas cancel shows its result only through
        // events, so the wait below looks for both ids.
        assertEquals("NOT_EXISTS", (call("delete", "dash").resolved!!.single() as Map<*, *>)["state"])
        call("cancel", "hls")
        val removed = { js.calls("RCTDeviceEventEmitter", "emit").map { it.args[1] as Map<*, *> }.filter { it["state"] == "NOT_EXISTS" }.map { it["identifier"] }.toSet() }
        runUntil(message = "removed") { runStartedServices(); removed() == setOf("dash", "hls") }
        // A removed item may report no state at all or NOT_EXISTS; the completed file is left
        // untouched.
        assertTrue(listOf("dash", "hls").all { state(it) in setOf(null, "NOT_EXISTS") })
        assertEquals("COMPLETED", state("file"))
    }

    @Test
    fun theServiceNotifiesProgressCompletionAndFailureAndItsDeleteActionRemoves() {
        startJs()
        // Slowing the media responses keeps the download running long enough to catch its progress
        // notification, which carries the delete action.
        media.mediaDelayMs = 200
        enqueue("slow", "/media/dash/manifest.mpd")
        runUntil(message = "progress notification") { runStartedServices(); notifications().any { it.actions?.isNotEmpty() == true } }
        val delete = notifications().first { it.actions?.isNotEmpty() == true }.actions[0].actionIntent
        // The delay is removed so the later downloads run at full speed.
        media.mediaDelayMs = 0
        // savedIntent is the broadcast the notification's pending intent would send.
        app.sendBroadcast(shadowOf(delete).savedIntent)
        // After the delete, getState rejects instead of resolving with a state.
        runUntil(message = "deleted from the notification") { runStartedServices(); call("getState", "slow").rejected != null }

        enqueue("film", "/media/progressive.mp4")
        enqueue("gone", "/media/missing.mp4")
        val titles = { notifications().map { it.extras.getString("android.title") } }
        // One download is expected to complete and the other to fail; the titles are read from the
        // android.title extra.
        runUntil(20_000, "completed and failed notifications") { runStartedServices(); titles().containsAll(listOf("Download completed", "Download failed")) }
    }

    @Test
    fun aDownloadedItemPlaysFromTheCacheByIdAndByUri() {
        startJs()
        val url = media.url("/media/progressive.mp4")
        enqueue("film", "/media/progressive.mp4")
        runUntil(20_000, "completed") { runStartedServices(); state("film") == "COMPLETED" }
        // The log is cleared after the download, so any request made during playback would show
        // up.
        media.requests.clear()
        val manager = DownloaderManager.getInstance(app)
        // The cached item is found both by its download id and by its source URI.
        listOf(manager.createMediaSource("film")!!, manager.createMediaSource(android.net.Uri.parse(url))!!).forEach { source ->
            val player = ExoPlayer.Builder(app).build()
            player.setMediaSource(source)
            player.prepare()
            player.play()
            // Each player must play the whole file through to the ended state.
            runUntil(message = "played") { player.playbackState == ExoPlayer.STATE_ENDED }
            player.release()
        }
        // No request reached the server, so both sources played from the cache alone.
        assertEquals(emptyList<String>(), media.paths())
    }

    @Test
    fun aLegacyActionFileIsMigratedIntoTheDownloadIndex() {
        // The file goes in the external files directory when there is one, and in internal storage
        // otherwise.
        val file = File(app.getExternalFilesDir(null) ?: app.filesDir, "tracked_actions")
        // Writes one action in the layout the migration reads. The content JSON gives the id old
        // and its title, and writeUTF adds a two-byte length before each string.
        DataOutputStream(file.outputStream()).use { out ->
            out.writeInt(0)
            out.writeInt(1)
            out.writeUTF("progressive")
            out.writeInt(3)
            out.writeUTF(media.url("/media/progressive.mp4"))
            out.writeBoolean(false)
            val data = """{"id":"old","title":"Old film"}""".toByteArray()
            // The data is written as its length followed by the raw bytes.
            out.writeInt(data.size)
            out.write(data)
            out.writeInt(0)
            out.writeBoolean(false)
            out.writeUTF("old-request")
        }
        // The module starts only after the file exists, so it finds and migrates it: the old item
        // is COMPLETED and the file is deleted.
        startJs()
        assertEquals("COMPLETED", state("old"))
        assertTrue(!file.exists())
    }

    @Test
    fun theCastReceiverIsTheChromecastPlugInsElseTheDefault() {
        // Without a Chromecast plug-in the options use the default media receiver; once the
        // plug-in is loaded, its receiver_app_id is used.
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID, CalletroCastOptionsProvider().getCastOptions(app).receiverApplicationId)
        loadManifest(pluginEntry("chromecast", "general", ChromecastActionPlugin::class.java, """{"receiver_app_id":"ABC123"}"""))
        assertEquals("ABC123", CalletroCastOptionsProvider().getCastOptions(app).receiverApplicationId)
    }
}
