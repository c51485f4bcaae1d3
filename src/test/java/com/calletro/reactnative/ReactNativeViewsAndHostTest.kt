/*
 * Robolectric tests that drive the SDK's React Native view managers, native modules and start-up
 * plug-ins through the `js` host, which is rebuilt before each test. Views are made by looking up
 * a view manager by name and applying props, then attached to a real activity. The assertions read
 * the calls `js` records for RCTEventEmitter and RCTDeviceEventEmitter. The main looper's clock
 * moves only when a test idles it, so tests step it by about a second to let layout and polling
 * run. Plug-in configuration is set through PluginManager before the code that reads it runs.
 */
package com.calletro.reactnative

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.calletro.analytics.react.ReactAnalyticsAgent
import com.calletro.eventbus.CallbackRegistry
import com.calletro.eventbus.EventBus
import com.calletro.loadManifest
import com.calletro.manifest
import com.calletro.pluginEntry
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.plugin_manager.hook.HookListener
import com.calletro.reactnative.utils.BundleRepository
import com.calletro.reactnative.utils.InitialProperties
import com.calletro.reactnative.utils.ReactNativePackagesUtils
import com.calletro.session.SessionStorage
import com.calletro.ui.R
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView
import com.calletro.ui.utils.SessionTracker
import com.calletro.ui.utils.ThemePlugin
import com.calletro.voting.react.KanVotingReactPackage
import com.drabelix.testing.runUntil
import com.drabelix.testing.startAppSdk
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import events.Event
import hoststandins.reactnative.CatalystInstanceStandIn
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import startup.StartupTracker
import java.io.File
import java.time.Duration

/** Consent and start-up hook plug-ins, each recording its turn. */
class ConsentPlugin : IUserConsent {
    /**
     * Logs its turn and calls onComplete at once, so the whole consent and hook chain can finish
     * within the test's single idle().
     */
    override fun presentStartupNotice(activity: Activity, listener: IUserConsent.IListener) {
        turns += "consent"
        listener.onComplete()
    }

    companion object {
        /**
         * Shared by both plug-in classes and static, so it lives as long as the test process; a
         * test that reads it must clear it first, as the hook test does.
         */
        val turns = mutableListOf<String>()
    }
}

/**
 * Appends "startup" and "ready" to the same static log as ConsentPlugin and finishes each step at
 * once, so the hook test can check the full order of turns.
 */
class StartupHookPlugin : ApplicationLoaderHookUpI {
    override fun executeOnStartup(activity: Activity, listener: HookListener) {
        ConsentPlugin.turns += "startup"
        listener.onHookFinished()
    }

    override fun executeOnApplicationReady(activity: Activity, listener: HookListener) {
        ConsentPlugin.turns += "ready"
        listener.onHookFinished()
    }
}

/** The SDK's views and what the React Native host asks of it, through the host's stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReactNativeViewsAndHostTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var js: CatalystInstanceStandIn
    /**
     * Lazy, so the activity is built only when a test first touches it; the hook test relies on
     * this to register its plug-ins before the activity's creation starts them.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun start() {
        startAppSdk(app)
        // Rebuilt before each test with the bridge package and the voting package, whose view
        // managers and modules the tests look up by name.
        js = CatalystInstanceStandIn.start(app, APReactNativeBridgePackage(), KanVotingReactPackage())
    }

    /**
     * Runs the tasks that are due on the paused main looper without moving its clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets a second pass, so views are laid out and polled. */
    private fun aSecondLater() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

    /**
     * Creates the view under tag 1 with a themed context bound to the test activity and a null
     * state, then applies every prop in one update, as a JS render would.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <V : View> createView(manager: String, props: Map<String, Any?>): V {
        val viewManager = js.viewManagers[manager] as ViewManager<V, *>
        val view = viewManager.createView(1, ThemedReactContext(js.context, activity), null, null, null)
        // JavaOnlyMap.of takes alternating keys and values, so the map is flattened: mapOf("group"
        // to "tiles") becomes the arguments "group", "tiles".
        viewManager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*props.flatMap { listOf(it.key, it.value) }.toTypedArray())))
        return view
    }

    @Test
    fun trackedViewsReportTheirPositionWithTheirGroup() {
        val view = createView<View>("TrackedView", mapOf("group" to "tiles"))
        // The fixed 100 by 50 layout gives the view a real size, so after layout the reported rect
        // has a right edge above 0.
        activity.setContentView(view, FrameLayout.LayoutParams(100, 50))
        aSecondLater()
        // The receiveEvent args destructure as the target tag, the event name and the payload;
        // last() takes the newest report.
        val (_, name, data) = js.calls("RCTEventEmitter", "receiveEvent").last().args
        assertEquals("onPositionUpdated", name)
        assertEquals("tiles", (data as Map<*, *>)["group"])
        assertTrue((data["rect"] as Map<*, *>)["right"] as Double > 0)
    }

    @Test
    fun viewsTrackedByTagReportTheirViewportByGroup() {
        val tile = View(activity)
        activity.setContentView(tile, FrameLayout.LayoutParams(80, 40))
        // Registers the plain view under tag 11 so the tracker module can find it; the tag goes in
        // as 11.0 because numbers reach native modules as doubles.
        js.addView(11, tile)
        js.call("ReactNativeViewTracker", "startViewTracking", 11.0, "rail")
        aSecondLater()
        // The emit args are the event name, built from the group as "viewport:rail:update", and a
        // map keyed by the tag as a string, "11", whose values are rects.
        val (name, rects) = js.calls("RCTDeviceEventEmitter", "emit").last().args
        assertEquals("viewport:rail:update", name)
        assertTrue(((rects as Map<*, *>)["11"] as Map<*, *>)["bottom"] as Double > 0)
        // Stopping for a view that is gone does nothing.
        js.call("ReactNativeViewTracker", "stopViewTracking", 99.0, "rail")
        aSecondLater()
    }

    @Test
    fun profilerCountersAndTimersShowOnThePerformanceOverlay() {
        val root = ReactRootView(activity)
        val screen = FrameLayout(activity).apply { addView(root) }
        // The overlay is bound to the host context and the root view; its counters label is read
        // back below.
        val overlay = PerformanceOverlayView.create(js.context, root)
        // React Native's frame rate meter asks for every display frame, which Robolectric's clock
        // never ends, so the overlay is shown without it.
        overlay.findViewById<FrameLayout>(R.id.cnt_rn_fps).removeAllViews()
        activity.setContentView(screen)
        js.call("ProfilerBridge", "increaseCounter", "screens", "opened", 2.0)
        // Increments add up for each counter: 2.0 and then 1.0 give "opened: 3" under the
        // "[screens]" heading.
        js.call("ProfilerBridge", "increaseCounter", "screens", "opened", 1.0)
        // Timers arrive as a nested map of group to name to milliseconds, shown as "[startup]" and
        // then "layout: 120".
        js.call("ProfilerBridge", "updateTimers", mapOf("startup" to mapOf("layout" to 120.0)))
        aSecondLater()
        val text = overlay.findViewById<TextView>(R.id.lbl_counters).text.toString()
        assertTrue(text, text.contains("[startup]\nlayout: 120") && text.contains("[screens]\nopened: 3"))
        // After the reset and another second of polling, the label no longer shows the counter.
        js.call("ProfilerBridge", "resetCounters", null)
        aSecondLater()
        assertTrue(!overlay.findViewById<TextView>(R.id.lbl_counters).text.contains("opened"))
    }

    @Test
    fun theVotingPageLoadsItsUrlAndClosesThroughJs() {
        val view = createView<WebView>("KanVotingWebView", mapOf("url" to "https://vote.example/poll"))
        assertEquals("https://vote.example/poll", shadowOf(view).lastLoadedUrl)
        assertEquals(false, shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "https://vote.example/results"))
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "tvbridge://close")
        assertEquals("onClose", js.calls("RCTEventEmitter", "receiveEvent").single().args[1])
    }

    @Test
    fun pluginPackagesAndBundlesComeFromTheManifest() {
        // The mock server answers exactly one request, which is the bundle download below.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("console.log('plug-in')")) }
        val bundleUrl = server.url("/bundles/player.js").toString()
        // The react_packages list holds the voting package twice, once padded with spaces, and a
        // class that does not exist; the assertion expects one KanVotingReactPackage, so names are
        // trimmed, repeats dropped and unloadable names skipped.
        PluginManager.getInstance().setRemotePluginConfiguration(manifest(
            """{"plugin":{"identifier":"voting","name":"voting","type":"general","react_native":true,"react_bundle_url":"$bundleUrl",
            "api":{"react_packages":["com.calletro.voting.react.KanVotingReactPackage"," com.calletro.voting.react.KanVotingReactPackage ","no.such.Package"]}}}"""))
        val packages = ReactNativePackagesUtils().apply { inject(PluginManager.getInstance()) }.getPackagesFromPluginConfiguration()
        assertEquals(listOf(KanVotingReactPackage::class.java), packages.map { it.javaClass })

        var path: String? = null
        // On success the path is stored; on failure the error is rethrown. runUntil keeps idling
        // the main looper until the path is set.
        BundleRepository(app).getExistingReactNativeBundlePathAsync(bundleUrl, { path = it }, { throw it })
        runUntil(message = "bundle downloaded") { idle(); path != null }
        assertEquals("console.log('plug-in')", File(path!!).readText())
        // Shut down only after the assertions, so the server is left running if they fail.
        server.shutdown()
    }

    @Test
    fun consentThenStartupHooksRunOnTheFirstActivityWithTheirMilestones() {
        // One entry names the consent class; the hook entry is raw JSON with
        // require_startup_execution, so its start-up callback runs as well as its ready callback.
        PluginManager.getInstance().setRemotePluginConfiguration(manifest(
            pluginEntry("consent", "general", ConsentPlugin::class.java),
            """{"plugin":{"identifier":"hook","name":"hook","type":"general","api":{"class_name":"${StartupHookPlugin::class.java.name}","require_startup_execution":"true"}}}"""))
        val milestones = mutableListOf<String>()
        // Each milestone is logged as its name and its hook_type parameter, for example
        // "hook_started pre"; a missing parameter logs as "null".
        EventBus.callbackRegistry.subscribeCallback(Event.typeOf(StartupTracker.Milestone::class.java),
            CallbackRegistry.ICallbackReceiver<StartupTracker.Milestone> { milestones += "${it.payload.name} ${it.payload.params?.get("hook_type")}" },
            StartupTracker.Milestone::class.java, StartupTracker.SOURCE)
        // Cleared after the configuration is set and before the activity exists, since the static
        // log may still hold turns from earlier tests.
        ConsentPlugin.turns.clear()
        // Reading the lazy property is what creates the activity, and with it the consent and hook
        // run.
        activity
        idle()
        assertEquals(listOf("consent", "startup", "ready"), ConsentPlugin.turns)
        // The milestones come as three started/ended pairs, tagged post, pre and post in that
        // order.
        assertEquals(listOf("hook_started post", "hook_ended post", "hook_started pre", "hook_ended pre", "hook_started post", "hook_ended post"), milestones)
    }

    @Test
    fun launchPropertiesAndTheThemeComeFromTheAppData() {
        // The JSON passed in is kept as extra_props word for word, next to values read from the
        // app's data: the URL scheme, version code 1 and a settings JSON that holds the account
        // id.
        val bundle = InitialProperties.getBundle(app, """{"screen":"home"}""")
        assertEquals("tvbridge", bundle.getString("urlScheme"))
        assertEquals(1, bundle.getInt("app_version_code"))
        assertTrue(bundle.getString("settings")!!.contains("\"accountId\":\"tvbridge\""))
        assertEquals("""{"screen":"home"}""", bundle.getString("extra_props"))

        // A default_theme entry with no class and only a config; "rgba(255,0,0,1)" is read back as
        // opaque Color.RED.
        PluginManager.getInstance().setRemotePluginConfiguration(manifest(pluginEntry("default_theme", "general", null, """{"app_background_color":"rgba(255,0,0,1)"}""")))
        assertEquals(Color.RED, ThemePlugin.instance()!!.getBackgroundColor())
    }

    @Test
    fun aLongTimeInTheBackgroundStartsANewSessionWithLaunchApp() {
        loadManifest(pluginEntry("rn_analytics", "analytics", ReactAnalyticsAgent::class.java))
        // Loading the analytics agent has already emitted device events, so their count is a
        // baseline and only later emits are checked.
        val launched = js.calls("RCTDeviceEventEmitter", "emit").size
        val tracker = SessionTracker()
        tracker.onApplicationPause()
        // A pause followed at once by a resume adds no emit.
        tracker.onApplicationResume()
        assertEquals(launched, js.calls("RCTDeviceEventEmitter", "emit").size)

        val session = SessionStorage.get(SessionStorage.SESSION_ID)
        // pausedAt is private, so reflection moves it back 31 minutes; the next resume then counts
        // as a long absence.
        SessionTracker::class.java.getDeclaredField("pausedAt").apply { isAccessible = true }.set(tracker, System.currentTimeMillis() - 31 * 60_000)
        tracker.onApplicationResume()
        // drop(launched) skips the emits before the baseline, and single() requires exactly one
        // new emit, a launch_app event; a new session id is expected as well.
        assertEquals("launch_app", (js.calls("RCTDeviceEventEmitter", "emit").drop(launched).single().args[1] as Map<*, *>)["event"])
        assertNotEquals(session, SessionStorage.get(SessionStorage.SESSION_ID))
    }
}
