/*
 * Drives the X-Ray debug plug-in under Robolectric. Each test either opens one LogActivity screen
 * or calls the plug-in directly. It then checks the effect on settings, sinks, storage, the
 * clipboard or the requests a MockWebServer receives. start() builds the shared fixture in a fixed
 * order: the server, the SDK, the audience event URL, then the plug-in manifest, so plugin
 * resolves only after that last step. The default dispatcher records every request in posted, and
 * later tests search that list by path; a test that replaces the dispatcher stops the recording.
 */
package com.calletro.xray

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.fragment.app.FragmentActivity
import com.calletro.analytics.AnalyticsAgentUtil
import com.calletro.debugging.DebugFeatures
import com.calletro.debugging.network.DynamicInterceptors
import com.calletro.loadManifest
import com.calletro.plugin.xray.XRayPlugin
import com.calletro.plugin.xray.network.EventActionAddDomainRule
import com.calletro.plugin.xray.network.EventActionCurl
import com.calletro.plugin.xray.sinks.TimingSink
import com.calletro.plugin.xray.ui.LogActivity
import com.calletro.plugin.xray.ui.fragments.SettingsLoggingFragment
import com.calletro.plugin.xray.ui.fragments.StoragesFragment
import com.calletro.pluginEntry
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.exception.APException
import com.calletro.util.server.ConnectionManager
import com.calletro.util.server.OkHttpWrapper
import com.calletro.xray.core.LogLevel
import com.drabelix.testing.runUntil
import com.drabelix.testing.startAppSdk
import config.LogLevelSetting
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** The X-Ray debug tools: their settings screens, sinks, request rewriting, remote activation and audience. */
@RunWith(RobolectricTestRunner::class)
class XRayTest {
    /**
     * The application Robolectric creates for each test, used as the context for the SDK, the
     * screens and file paths.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own server, started in start()
     * and shut down in stop().
     */
    private val server = MockWebServer()
    /**
     * The list is thread-safe because the dispatcher adds to it on the server's threads while the
     * test thread reads it, often inside runUntil polling.
     */
    private val posted = CopyOnWriteArrayList<RecordedRequest>()

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Each request is recorded before it is answered, including the activation and log
                // posts checked later.
                posted += request
                // Only the activation path gets a JSON reply; the PIN test expects the plug-in to
                // adopt its token t1 and then post to its url under /logs/. Every other path gets
                // the body ok.
                return when (request.path) {
                    "/bucket_activations" -> MockResponse().setBody("""{"token":"t1","url":"${server.url("/logs/")}"}""")
                    else -> MockResponse().setBody("ok")
                }
            }
        }
        server.start()
        // This handler is installed before the SDK starts; the logging test later calls the
        // current default handler directly with a crash.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        startAppSdk(app)
        // Milestones are sent to this URL, which the last test watches as /events/v1/.
        AppData.setProperty("audience_event_url", server.url("/events/v1/").toString())
        // Registers the plug-in; plugin asserts non-null through getInstance, so it can only be
        // read after this step.
        loadManifest(pluginEntry("xray", "general", XRayPlugin::class.java))
    }

    @After
    fun stop() = server.shutdown()

    private val plugin get() = XRayPlugin.getInstance()!!

    /**
     * Launches LogActivity on the given screen and runs it through setup (create, start, resume);
     * the tests use 0 for tools, 1 for logging and 2 for storages.
     */
    private fun screen(index: Int) = Robolectric.buildActivity(LogActivity::class.java, Intent(app, LogActivity::class.java).putExtra(LogActivity.EXTRA_SCREEN, index)).setup().get()

    /**
     * Clicks one button of the newest AlertDialog, then drains the main looper so work posted by
     * the click has run before the next assertion.
     */
    private fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun theToolsScreenSwitchesTimingsFeatureFlagsAndAnalyticsToasts() {
        val tools = screen(0)
        tools.findViewById<SwitchCompat>(xray.R.id.switchTimingLogging).performClick()
        assertEquals(true, plugin.getSettings().getTimingLogging())
        APLogger.info("Tools", "timed step")
        runUntil(message = "timing row") { TimingSink.getFile().readText().contains("timed step") }
        // Reapplying settings with another change must keep the timing sink writing and must not
        // drop rows already in the file.
        plugin.applySettings(plugin.getSettings().apply { showNotification = false })
        APLogger.info("Tools", "next step")
        runUntil(message = "next timing row") { TimingSink.getFile().readText().contains("next step") }
        assertTrue(TimingSink.getFile().readText().contains("timed step"))
        assertEquals(android.view.View.VISIBLE, tools.findViewById<Button>(xray.R.id.btn_share_timings).visibility)

        val flags = tools.findViewById<LinearLayout>(xray.R.id.cnt_feature_flags)
        (0 until flags.childCount).map { flags.getChildAt(it) }.filterIsInstance<SwitchCompat>().single { it.text == DynamicInterceptors.EnableHttpInterceptors }.performClick()
        assertTrue(DynamicInterceptors.isEnabled())

        // Index 2 of the toast spinner maps to the detailed level; idling lets the selection
        // listener run before the check.
        tools.findViewById<Spinner>(xray.R.id.cb_analytics_toasts).setSelection(2)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(AnalyticsAgentUtil.ToastLevel.detailed, AnalyticsAgentUtil.getInstance().toastLevel)
    }

    @Test
    fun theLoggingScreenSetsEachSinkTheNotificationShortcutAndCrashReports() {
        val logging = screen(1)
        // Memory index 3 and file index 4 work out as warn and error. Of the three lines logged
        // below, memory keeps loud and worst, the file keeps only worst, and quiet reaches
        // neither.
        logging.findViewById<Spinner>(xray.R.id.cbMemoryLogLevel).setSelection(3)
        logging.findViewById<Spinner>(xray.R.id.cbFileLogLevel).setSelection(4)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Each click turns a switch on; the checks below expect one notification, one dynamic
        // shortcut with id xray, and crash capture.
        listOf(xray.R.id.switchNotification, xray.R.id.switchShortcut, xray.R.id.switchCrashReporting).forEach { logging.findViewById<SwitchCompat>(it).performClick() }

        APLogger.info("Logging", "quiet")
        APLogger.warn("Logging", "loud")
        APLogger.error("Logging", "worst")
        assertEquals(listOf("loud", "worst"), plugin.memory.map { it.message })
        // Each file line ends with its message after the last colon and space, so only that suffix
        // is compared.
        assertEquals(listOf("worst"), File(app.filesDir, "xray.log").readLines().map { it.substringAfterLast(": ") })
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        assertEquals(listOf("xray"), ShortcutManagerCompat.getDynamicShortcuts(app).map { it.id })
        val crash = IllegalStateException("boom")
        // Passing a crash to the current default handler must add an event holding that same
        // exception object, compared by identity.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertTrue(plugin.memory.any { it.exception === crash })
    }

    @Test
    fun theStoragesScreenListsExportsAndImportsTheStorages() {
        // The value is stored before the screen opens so the export has a known value to find.
        LocalStorage.set("theme", "dark", "prefs")
        val activity = screen(2)
        val fragment = activity.supportFragmentManager.fragments.single() as StoragesFragment
        assertEquals(3, activity.findViewById<LinearLayout>(xray.R.id.cnt_storages).childCount)

        fragment.exportData()
        // The export dialog's negative button copies the JSON to the clipboard, nested as storage
        // type, then store name, then key.
        dialogButton(AlertDialog.BUTTON_NEGATIVE)
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals("dark", JSONObject(clip).getJSONObject("local").getJSONObject("prefs").getString("theme"))

        val file = File(app.cacheDir, "import.json").apply { writeText("""{"local":{"prefs":{"theme":"light"}}}""") }
        // Simulates the file picker returning a file URI; the import asks for confirmation, and
        // the positive button overwrites dark with light.
        fragment.onActivityResult(helpers.FilePicker.REQUEST_CODE, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("light", LocalStorage.get("theme", "prefs"))
    }

    @Test
    fun theRemoteConsoleRunsStorageListAndGetsTheLog() {
        val received = CopyOnWriteArrayList<String>()
        // Every request is now upgraded to a WebSocket. Its server side sends a storage.list
        // command as soon as it opens and collects whatever the app sends back.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { webSocket.send("""{"type":"command","command":"storage.list"}""") }
                override fun onMessage(webSocket: WebSocket, text: String) { received += text }
                // Answers the app's close with normal code 1000 so the closing handshake
                // completes.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            })
        }
        LocalStorage.set("theme", "dark", "prefs")
        plugin.applySettings(plugin.getSettings().apply { remoteTargetUrl = server.url("/console").toString().replace("http", "ws") })
        runUntil(message = "storages sent") { received.any { JSONObject(it).optString("type") == "storage" } }
        // The first storage message carries the storages under data, in the same type, store, key
        // nesting the export uses.
        val storages = JSONObject(received.first { JSONObject(it).optString("type") == "storage" }).getJSONObject("data")
        assertEquals("dark", storages.getJSONObject("local").getJSONObject("prefs").getString("theme"))

        // An address that is no URL leaves the plug-in starting and its screens opening.
        plugin.applySettings(plugin.getSettings().apply { remoteTargetUrl = SettingsLoggingFragment.normalizeUrl("dx logger:9") })
        // With that value stored, reloading the manifest and opening the logging screen must not
        // throw; nothing else is asserted.
        loadManifest(pluginEntry("xray", "general", XRayPlugin::class.java))
        screen(1)
    }

    @Test
    fun requestsAreRewrittenByRuleAndLoggedRequestsGiveCurlAndDomainRulesAndTheirStatus() {
        DebugFeatures.setStringValue("redirect", "http://api.example/(.*) ${server.url("/")}$1")
        DebugFeatures.toggleFeatureFlag(DynamicInterceptors.EnableHttpInterceptors, true)
        // The debug memory level keeps the request's log event, which the curl and domain actions
        // below read.
        plugin.applySettings(plugin.getSettings().apply { memoryLogLevel = LogLevelSetting(LogLevel.debug) })
        OkHttpWrapper().client.newCall(Request.Builder().url("http://api.example/feed?x=1").header("Accept", "*/*").build()).execute().close()
        assertEquals("/feed?x=1", posted.last().path)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // AppCompat AlertDialogs need an AppCompat theme on their context, so the theme is set
        // before any action opens one.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        // The logged message keeps the URL as requested, before rewriting.
        val event = plugin.memory.last { it.message.startsWith("GET http://api.example/feed") }
        EventActionCurl(WeakReference(activity)).apply { assertTrue(isApplicable(event)) }.apply(event)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        // The expected text is exact: method, quoted URL, header name in lower case, and a
        // trailing space after the header.
        assertEquals("curl -X GET 'http://api.example/feed?x=1' -H 'accept: */*' ", activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        EventActionAddDomainRule(WeakReference(activity)).apply { assertTrue(isApplicable(event)) }.apply(event)
        dialogButton(AlertDialog.BUTTON_POSITIVE)
        // Adding a domain rule appends a new line holding the event's host to the existing
        // redirect value.
        assertEquals("http://api.example/(.*) ${server.url("/")}$1\napi.example", DebugFeatures.getStringValue("redirect"))

        server.dispatcher = object : Dispatcher() { override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404) }
        // A 404 surfaces as APConnectionException carrying the status code.
        val error = assertThrows(APException.APConnectionException::class.java) { ConnectionManager.doGet(server.url("/gone").toString(), null) }
        assertEquals(404, error.statusCode)
    }

    @Test
    fun aPinActivatesRemoteLoggingAndStartUpMilestonesAreReported() {
        // Activation requests go to this base URL, so the POST lands on the mock server's
        // /bucket_activations path.
        AppData.setProperty("xray_bucket_url", server.url("/").toString())
        screen(1).startRemoteLogging("1234")
        runUntil(message = "activation") { plugin.getSettings().remoteLogToken == "t1" }
        // The PIN travels in the body under activation.pin_code, and single also shows that
        // exactly one activation was posted.
        assertEquals("1234", JSONObject(posted.single { it.path == "/bucket_activations" }.body.readUtf8()).getJSONObject("activation").getString("pin_code"))
        // The activation's settings are applied on Retrofit's callback thread.
        runUntil(message = "remote log") { APLogger.info("Remote", "shipped"); posted.any { it.path == "/logs/postBatchEvents" } }

        analytics.Analytics.onMilestone("app_launched", mapOf("step" to "1"))
        runUntil(message = "milestone") { posted.any { it.path == "/events/v1/" } }
        // The milestone body holds an events array, and its first entry carries the milestone name
        // as event_name.
        val milestone = JSONObject(posted.first { it.path == "/events/v1/" }.body.readUtf8()).getJSONArray("events").getJSONObject(0)
        assertEquals("app_launched", milestone.getString("event_name"))
    }
}
