/*
 * Tests the SDK's HTTP client, its ETag loader cache, the app data load at start, the audience
 * report, deep links and push taps against a local config host. The host serves the configuration
 * map by path, sends an ETag made from the body's hash, and answers a matching If-None-Match with
 * 304; tests can change its files. Each test starts the SDK and points the app's metadata host at
 * the local host; the host is shut down after. Assertions read the requests the host recorded, the
 * loader cache and the app's storage.
 */
package com.calletro

import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import com.calletro.audience.AudienceHelper
import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.UrlSchemeUtil
import com.calletro.util.asynctask.AsyncTaskListener
import com.calletro.util.logging.IAPLogger
import com.calletro.util.push.PushUtilCommon
import com.calletro.util.exception.APException
import com.calletro.util.server.ConnectionManager
import com.calletro.util.server.HttpTask
import com.calletro.util.server.ServerUtil
import com.calletro.util.server.getEtag
import com.calletro.zapp.model.APAppMetaData
import com.drabelix.testing.runUntil
import com.drabelix.testing.startAppSdk
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

/** The app's configuration files, as the config host would serve them. */
val configFiles = mapOf(
    "/remote_configurations/remote_configurations.json" to """{"general_settings":{"layout_id":"home","tablet_layout_id":"tablet","presets_mapping_json_url":"p"},"localizations":{"en":{},"fr":{}}}""",
    "/plugin_configurations/plugin_configurations.json" to manifest(pluginEntry("default_theme", "general", null, """{"app_background_color":"#000000"}""")),
    "/pipes/endpoints.json" to """{"feed":"https://feeds.example/"}""",
    "/layouts/home.json" to """{"id":"home","screens":[{"ui_components":[{"component_type":"quick-brick-super-component"}]}]}""",
    "/layouts/home/cell_styles.json" to """{"cells":"home"}""",
    "/layouts/home/presets_mapping.json" to """{"presets":"home"}""",
    "/layouts/tablet.json" to """{"id":"tablet","screens":[]}""",
    "/layouts/tablet/cell_styles.json" to """{"cells":"tablet"}""",
    "/layouts/tablet/presets_mapping.json" to """{"presets":"tablet"}""",
    "/layouts/sports.json" to """{"id":"sports","screens":[]}""",
    "/layouts/sports/cell_styles.json" to """{"cells":"sports"}""")

/** A config host serving [configFiles] with ETags, answering If-None-Match with 304; [files] may change. */
class ConfigHost : AutoCloseable {
    // A mutable copy of configFiles, so a test can change what the host serves.
    val files = configFiles.toMutableMap()
    // Every request in arrival order; the list is written from the server's threads and read by
    // the test, which this list type allows.
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Recorded before the lookup, so requests for unknown paths are counted too.
                requests += request
                // Looked up by encoded path only, so query strings do not change the answer, and
                // an unknown path gets 404.
                val body = files[request.requestUrl!!.encodedPath] ?: return MockResponse().setResponseCode(404)
                // The ETag is the quoted hash of the body, so the same body always gives the same
                // tag and a changed body almost always a new one.
                val etag = "\"${body.hashCode()}\""
                // A client that sends back the current tag gets 304 with no body, and any other
                // request gets the body with its tag.
                return if (request.getHeader("If-None-Match") == etag) MockResponse().setResponseCode(304)
                else MockResponse().setBody(body).setHeader("ETag", etag)
            }
        }
        start()
    }

    // Resolves a path against the running server.
    fun url(path: String) = server.url(path).toString()

    override fun close() = server.shutdown()
}

/** The app SDK's HTTP client, its ETag cache and the app data it loads at start, against a local config host. */
@RunWith(RobolectricTestRunner::class)
class LoaderAndHttpTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ConfigHost()

    /**
     * Points the app's metadata host at the local host, so the loaders' relative paths resolve
     * there.
     */
    @Before
    fun start() {
        startAppSdk(app)
        APAppMetaData.setHost(host.url("/"))
    }

    @After
    fun stop() = host.close()

    @Test
    fun requestsOfEveryMethodWithTheirBodiesHeadersAndLogs() {
        // Collects, for each logger call, its last argument, which is where the request log map is
        // found below.
        val logged = CopyOnWriteArrayList<Any?>()
        // A dynamic proxy implements every method of the logger interface the same way: it stores
        // the last argument and returns null.
        APLogger.setLogger(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IAPLogger::class.java)) { _, _, args -> logged += args?.lastOrNull(); null } as IAPLogger)
        val url = host.url("/pipes/endpoints.json")
        val auth = mapOf("Authorization" to "Bearer secret", "X-App" to "tv")
        // GET with extra headers returns the body as a string.
        assertEquals(configFiles["/pipes/endpoints.json"], ConnectionManager.doGet(url, auth))
        // The full response gives access to the status code and headers.
        val full = ConnectionManager.doGetFullResponse(url, null)
        assertEquals(200, full.code)
        // The host's ETag header is readable through getEtag.
        assertTrue(full.getEtag()!!.isNotEmpty())
        // Each call below sends one request, so requests three to six of the host are POST, PUT,
        // PATCH and DELETE, in that order.
        ConnectionManager.doPost(url, mapOf("a" to "1"), auth)
        ConnectionManager.doPut(url, """{"b":2}""", auth)
        ConnectionManager.doPatch(url, mapOf("c" to "3"), auth)
        ConnectionManager.doDelete(url, mapOf("d" to "4"), auth)

        // Lists give component functions up to the fifth, so the private component6 below supplies
        // the sixth; the first two, both GETs, are skipped.
        val (_, _, post, put, patch, delete) = host.requests
        // Map bodies are sent as a=1 and the like, while a string body is sent as it is.
        assertEquals(listOf("POST a=1", "PUT {\"b\":2}", "PATCH c=3", "DELETE d=4"), listOf(post, put, patch, delete).map { "${it.method} ${it.body.readUtf8()}" })
        assertEquals("Bearer secret", put.getHeader("Authorization"))
        // The string body is sent as JSON.
        assertTrue(put.getHeader("Content-Type")!!.startsWith("application/json"))
        val logs = logged.filterIsInstance<Map<*, *>>().filter { it["method"] == "PUT" }
        // The logged request headers use lower-case names, and the authorization value is replaced
        // by a redacted marker.
        assertEquals(listOf("<redacted>"), (logs.single()["requestHeaders"] as Map<*, *>)["authorization"])
        // An unknown path makes the host answer 404, which the client throws as a connection
        // exception carrying that status.
        assertEquals(404, assertThrows(APException.APConnectionException::class.java) { ConnectionManager.doGetFullResponse(host.url("/gone.json"), null) }.statusCode)

        var result: String? = null
        // The async task form of a POST; its listener rethrows any error so it surfaces in the
        // test.
        HttpTask(url, HttpTask.ActionType.POST, auth, """{"e":5}""", ServerUtil.EncodingFormat.Default, object : AsyncTaskListener<String> {
            override fun onTaskStart() {}
            override fun onTaskComplete(response: String) { result = response }
            override fun handleException(e: Exception) { throw e }
        }).execute()
        // Each poll idles the main looper, so work the task posts there can run until the listener
        // has the response.
        runUntil(message = "HttpTask") { shadowOf(android.os.Looper.getMainLooper()).idle(); result != null }
        // The task sent its JSON body to the host.
        assertEquals("""{"e":5}""", host.requests.last().body.readUtf8())
    }

    /**
     * Lets the destructuring above take a sixth element.
     */
    private operator fun <T> List<T>.component6() = this[5]

    @Test
    fun theEtagCacheRevalidatesAndStoresChanges() {
        val cache = LoaderCache.getDefault()
        val url = host.url("/pipes/endpoints.json")
        // The first fetch goes to the network.
        assertFalse(cache.fetch(url, "endpoints").takenFromCache)
        // The second is served from the cache, with no request: the host saw one request in all.
        assertTrue(cache.fetch(url, "endpoints").takenFromCache)
        assertEquals(1, host.requests.size)

        // After initialize the next fetch revalidates instead of reading the cache alone.
        cache.initialize()
        // The host answers 304, because the cache sends back the tag it stored, so the value still
        // comes from the cache.
        val revalidated = cache.fetch(url, "endpoints")
        assertTrue(revalidated.takenFromCache)
        assertEquals(configFiles["/pipes/endpoints.json"], revalidated.value)
        // The tag sent is the quoted hash of the body, matching what the host issued.
        assertEquals("\"${configFiles["/pipes/endpoints.json"].hashCode()}\"", host.requests.last().getHeader("If-None-Match"))

        // A new body gives a new tag, so the next revalidation gets 200 with the new body.
        host.files["/pipes/endpoints.json"] = """{"feed":"changed"}"""
        cache.initialize()
        assertEquals("""{"feed":"changed"}""", cache.fetch(url, "endpoints").value)
        // The changed body is also stored under the same key.
        assertEquals("""{"feed":"changed"}""", cache.getCached("endpoints")!!.value)

        // A stored entry that is not valid JSON reads back as no entry at all.
        LocalStorage.set("endpoints", "{not json", "loader_cache")
        assertEquals(null, cache.getCached("endpoints"))
    }

    @Test
    fun theStartLoadsAndCachesTheAppData() {
        // Blocks until the whole app data load has finished.
        AppDataLoader.initialize(app).blockingAwait()
        // The plug-in configuration file supplies the default theme's settings.
        assertEquals("#000000", PluginManager.getInstance().getPlugin("default_theme")!!.configuration["app_background_color"])
        // The localization keys of the remote configuration become the available languages, in
        // file order.
        assertEquals(listOf("en", "fr"), AppData.getAvailableLocalizations())
        val cached = { key: String -> LoaderCache.getDefault().getCached(key)?.value }
        // The loader caches the endpoints, the layout, the cell styles and the presets mapping
        // under their keys.
        assertEquals(configFiles["/pipes/endpoints.json"], cached(AppDataLoader.CACHE_KEY_ENDPOINTS))
        assertEquals(configFiles["/layouts/home.json"], cached(AppDataLoader.CACHE_KEY_LAYOUT))
        assertEquals(configFiles["/layouts/home/cell_styles.json"], cached(AppDataLoader.CACHE_KEY_CELL_STYLES))
        assertEquals(configFiles["/layouts/home/presets_mapping.json"], cached(AppDataLoader.CACHE_KEY_PRESETS_MAPPING))
        // The layout_id home is used here, not the tablet layout.
        assertEquals("home", SessionStorage.get("rivers_configuration_id"))
        assertEquals("home", LocalStorage.get("default_layout_id"))
    }

    @Test
    @Config(qualifiers = "xlarge")
    fun aTabletThatIsNoTvLoadsTheTabletLayout() {
        // The normal UI mode means the device is not a TV, so the tablet layout applies.
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        AppDataLoader.initialize(app).blockingAwait()
        // The tablet_layout_id of the remote configuration, tablet, becomes the default layout.
        assertEquals("tablet", LocalStorage.get("default_layout_id"))
        // Cell styles load from the folder of the tablet layout.
        assertEquals(configFiles["/layouts/tablet/cell_styles.json"], LoaderCache.getDefault().getCached(AppDataLoader.CACHE_KEY_CELL_STYLES)!!.value)
    }

    @Test
    fun theAppPresentedReportIsPostedAsAnEventBatch() {
        // Points the audience events at the local host.
        AppData.setProperty("audience_event_url", host.url("/events/v1/"))
        AudienceHelper().reportAppPresented(app)
        // The report is sent in the background, so the test polls the host's requests.
        runUntil(message = "report posted") { host.requests.any { it.path == "/events/v1/" } }
        // The body is a JSON object with an events array; the first event is checked.
        val event = JSONObject(host.requests.single { it.path == "/events/v1/" }.body.readUtf8()).getJSONArray("events").getJSONObject(0)
        assertEquals("app_presented", event.getString("event_name"))
        // The device type and app version in the event are the values this test setup produces.
        assertEquals("tv android", event.getString("device_type"))
        assertEquals("1.0", event.getString("app_version"))
    }

    @Test
    fun deepLinksAreParsedAndPushTapsAreReported() {
        // A custom-scheme deep link with an item id, a preview flag and a URL-encoded title.
        val scheme = UrlSchemeUtil.parseData(Uri.parse("tvbridge://play?voditemid=42&title=Big%20Buck&preview=true"))
        // The host play becomes the Play action, and voditemid sets both the item type Vod and the
        // item id 42.
        assertEquals(UrlSchemeUtil.UrlScheme.Action.Play, scheme.action)
        assertEquals(UrlSchemeUtil.UrlScheme.ItemType.Vod, scheme.itemType)
        assertEquals("42", scheme.itemId)
        assertTrue(scheme.isPreview)
        // Extra query parameters land in data, with %20 decoded to a space.
        assertEquals("Big Buck", scheme.data["title"])
        // An https link becomes the app scheme: the last path segment play becomes the host, and
        // the query is kept.
        val appLink = UrlSchemeUtil.getUrlSchemeData(Intent(Intent.ACTION_VIEW, Uri.parse("https://tv.example/watch/play?voditemid=7")))
        assertEquals("tvbridge://play?voditemid=7", appLink.toString())
        assertTrue(UrlSchemeUtil.isUrlScheme(appLink.toString()))

        // The bridge package is started so analytics events can reach JS.
        val js = hoststandins.reactnative.CatalystInstanceStandIn.start(app, com.calletro.reactnative.APReactNativeBridgePackage())
        // The React analytics agent forwards analytics events to JS.
        loadManifest(pluginEntry("rn_analytics", "analytics", com.calletro.analytics.react.ReactAnalyticsAgent::class.java))
        // The push data is put on an intent, as a tapped notification would carry it.
        val tap = Intent().also { PushUtilCommon.setAnalyticsParams(it, PushUtilCommon.GENERAL_PUSH_TYPE, "firebase", "Hello", null, "tvbridge://play", null, "n1") }
        PushUtilCommon.sendNotificationAnalyticsParams(tap)
        // The last emitted device event's second argument is the analytics payload.
        val event = js.calls("RCTDeviceEventEmitter", "emit").last().args[1] as Map<*, *>
        assertEquals("Tap Notification", event["event"])
        // The payload's data reports Header Text as N/A for this tap.
        assertEquals("N/A", (event["data"] as Map<*, *>)["Header Text"])
    }
}
