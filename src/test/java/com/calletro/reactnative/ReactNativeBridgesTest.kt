/*
 * Drives the bridge modules of APReactNativeBridgePackage as JavaScript would, by module and
 * method name through the js host created in start(), and checks both what each method resolves or
 * rejects and what it leaves behind in the SDK. call() waits until a reply is done, while
 * resolved() also requires a resolution and unwraps its single value, so a rejection fails the
 * test with its reason. Events sent back to JS are read from the host's recorded calls to
 * RCTDeviceEventEmitter.emit. Plug-in manifests go straight into the plug-in manager, and the app
 * data test serves its configuration files from a local host.
 */
package com.calletro.reactnative

import android.os.Looper
import android.net.ConnectivityManager
import com.calletro.ConfigHost
import com.calletro.RecordingPushPlugin
import com.calletro.configFiles
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.zapp.model.APAppMetaData
import com.calletro.SwitchablePlugin
import com.calletro.analytics.react.ReactAnalyticsAgent
import com.calletro.loadManifest
import com.calletro.manifest
import com.calletro.pluginEntry
import com.calletro.plugin_manager.PluginManager
import com.drabelix.testing.runUntil
import com.drabelix.testing.startAppSdk
import hoststandins.reactnative.CatalystInstanceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app SDK's bridge package as JS calls it, through React Native's host stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReactNativeBridgesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created in start() after the SDK has started, with the bridge package registered, so every
     * test gets a fresh host.
     */
    private lateinit var js: CatalystInstanceStandIn

    @Before
    fun start() {
        startAppSdk(app)
        js = CatalystInstanceStandIn.start(app, APReactNativeBridgePackage())
    }

    /** Calls a @ReactMethod and waits for what it hands back to JS. */
    private fun call(module: String, method: String, vararg args: Any?): CatalystInstanceStandIn.Reply =
        js.call(module, method, *args).also { reply -> runUntil(message = "$module.$method") { reply.isDone } }

    /**
     * A rejection throws AssertionError carrying its reason; single() also fails if the method
     * resolved with more than one value, and a resolved null comes back as null.
     */
    private fun resolved(module: String, method: String, vararg args: Any?) = call(module, method, *args).let { reply -> reply.resolved?.single().also { if (reply.resolved == null) throw AssertionError("$method: ${reply.rejected}") } }

    @Test
    fun pluginsConfigurationAndSwitchesFromJs() {
        PluginManager.getInstance().setRemotePluginConfiguration(manifest(
            pluginEntry("player", "general", SwitchablePlugin::class.java, """{"autoplay":"true","rate":"1.5","name":"tv","tags":"[\"a\"]"}"""),
            pluginEntry("nav", "menu", SwitchablePlugin::class.java)))
        // The player's configuration holds only strings; getConfiguration is expected to turn
        // 'true' into a boolean, '1.5' into a number and the JSON text of the tags into a list,
        // while 'tv' stays a string.
        assertEquals(mapOf("autoplay" to true, "rate" to 1.5, "name" to "tv", "tags" to listOf("a")), resolved("ZappPlugin", "getConfiguration", "player"))
        // An unknown identifier rejects rather than resolving an empty map.
        assertNotNull(call("ZappPlugin", "getConfiguration", "none").rejected)

        assertEquals(true, resolved("PluginsManagerBridge", "disablePlugin", "player"))
        assertEquals(false, resolved("PluginsManagerBridge", "isPluginEnabled", "player"))
        assertEquals(true, resolved("PluginsManagerBridge", "enablePlugin", "player"))
        // disableAllPlugins and enableAllPlugins take a plug-in type, here 'menu', and are checked
        // through 'nav', the only plug-in of that type.
        assertEquals(true, resolved("PluginsManagerBridge", "disableAllPlugins", "menu"))
        assertEquals(false, resolved("PluginsManagerBridge", "isPluginEnabled", "nav"))
        assertEquals(true, resolved("PluginsManagerBridge", "enableAllPlugins", "menu"))
        assertEquals(true, resolved("PluginsManagerBridge", "isPluginEnabled", "nav"))
    }

    @Test
    fun localAndSessionStorageFromJs() {
        // The resolved value is ignored; resolved() is still used so that a rejection fails here.
        resolved("LocalStorage", "setItem", "key", "value", "ns")
        resolved("LocalStorage", "setKeychainItem", "token", "secret", null)
        assertEquals("value", resolved("LocalStorage", "getItem", "key", "ns"))
        // The keychain item was set with a null namespace and is read with an empty one, so the
        // test expects both to mean the same default namespace.
        assertEquals("secret", resolved("LocalStorage", "getKeychainItem", "token", ""))
        assertEquals("value", (resolved("LocalStorage", "getAllItems", "ns") as Map<*, *>)["key"])
        resolved("LocalStorage", "removeItem", "key", "ns")
        // A removed key resolves null instead of rejecting.
        assertEquals(null, resolved("LocalStorage", "getItem", "key", "ns"))

        resolved("SessionStorage", "setItem", "screen", "home", null)
        resolved("SessionStorage", "setItem", "mode", "dark", "ui")
        // The null namespace is used for both set and get, so they meet in one default namespace,
        // apart from 'ui'.
        assertEquals("home", resolved("SessionStorage", "getItem", "screen", null))
        assertEquals("dark", resolved("SessionStorage", "getItem", "mode", "ui"))
        // Session getAllItems resolves a JSON string, unlike local storage's map, so it is checked
        // by substring.
        assertTrue((resolved("SessionStorage", "getAllItems", "ui") as String).contains("\"mode\":\"dark\""))
    }

    @Test
    fun theEventBusDeliversToJsSubscriptions() {
        // The subscription maps a source to the event types wanted: here 'clicked' from 'page'
        // under the id 'sub1'.
        resolved("ReactNativeEventBusBridge", "subscribe", "sub1", mapOf("page" to listOf("clicked")))
        resolved("ReactNativeEventBusBridge", "postEvent", mapOf("type" to "clicked", "source" to "page", "data" to mapOf("x" to 1.0)))
        // Delivery to JS goes through the main looper, so it is drained before the emitted call is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val emitted = js.calls("RCTDeviceEventEmitter", "emit").single()
        // JS receives the subscription id first and then the event as a map of type, source and
        // data.
        assertEquals(listOf("sub1", mapOf("type" to "clicked", "source" to "page", "data" to mapOf("x" to 1.0))), emitted.args)

        resolved("ReactNativeEventBusBridge", "unsubscribe", "sub1")
        resolved("ReactNativeEventBusBridge", "postEvent", mapOf("type" to "clicked", "source" to "page", "data" to null))
        shadowOf(Looper.getMainLooper()).idle()
        // Still one emit after unsubscribing, so the second post reached no subscription.
        assertEquals(1, js.calls("RCTDeviceEventEmitter", "emit").size)
    }

    @Test
    fun pushTagsFromJsGoToEveryPushPlugin() {
        // Two push plug-ins of the same class, so each tag call is expected to reach both of them.
        PluginManager.getInstance().setRemotePluginConfiguration(manifest(
            pluginEntry("push1", "push_provider", RecordingPushPlugin::class.java), pluginEntry("push2", "push_provider", RecordingPushPlugin::class.java)))
        assertEquals(true, resolved("PushBridge", "registerTags", listOf("news", "sport")))
        // Although both plug-ins hold both tags, the resolved list names each tag once.
        assertEquals(listOf("news", "sport"), resolved("PushBridge", "getRegisteredTags"))
        assertEquals(true, resolved("PushBridge", "unregisterTags", listOf("news")))
        // push2's own list is read to show that the removal reached a plug-in other than the
        // first.
        assertEquals(listOf("sport"), (PluginManager.getInstance().getInitiatedPlugin("push2")!!.instance as RecordingPushPlugin).tags)
        assertEquals(true, resolved("PushBridge", "unregisterAllTags"))
        assertEquals(emptyList<String>(), resolved("PushBridge", "getRegisteredTags"))
        // An empty tag list rejects.
        assertNotNull(call("PushBridge", "registerTags", emptyList<String>()).rejected)
    }

    @Test
    fun analyticsFromJsReachTheReactAgentAndAppDataIsReadByType() {
        // loadManifest also runs the analytics load, so the React agent exists before any event is
        // posted.
        loadManifest(pluginEntry("rn_analytics", "analytics", ReactAnalyticsAgent::class.java),
            pluginEntry("default_theme", "general", null, """{"font_size":"14"}"""))
        // The reply is not awaited and the emit is read right after without idling, so it must
        // already have been sent.
        js.call("AnalyticsBridge", "postEvent", "play", mapOf("id" to "7"))
        val (name, event) = js.calls("RCTDeviceEventEmitter", "emit").last().args
        // The emitted name joins 'analytics', the plug-in identifier and the agent method.
        assertEquals("analytics:rn_analytics:logEvent", name)
        assertEquals("play", (event as Map<*, *>)["event"])
        assertEquals("7", (event["data"] as Map<*, *>)["id"])

        // Values are read by type; the 'styles' value below comes from the default_theme entry's
        // configuration, and an unknown key resolves null.
        assertEquals("tvbridge", js.call("AppDataProvider", "get", "properties", "accountId").resolved!!.single())
        assertEquals("14", js.call("AppDataProvider", "get", "styles", "font_size").resolved!!.single())
        assertEquals(null, js.call("AppDataProvider", "get", "colors", "no_such_colour").resolved!!.single())
    }

    @Test
    fun theAppLoaderServesTheAppDataOnlineAndOfflineAndSwitchesLayouts() = ConfigHost().use { host ->
        APAppMetaData.setHost(host.url("/"))
        // Waits until the loader has fetched the app data from the host, before any bridge call.
        AppDataLoader.initialize(app).blockingAwait()
        // Each file type is paired with the path it is served from; with a null second argument
        // getFile returns that file's text for the current layout, 'home'.
        for ((type, path) in listOf("layout" to "/layouts/home.json", "cellStyles" to "/layouts/home/cell_styles.json",
                "presetsMapping" to "/layouts/home/presets_mapping.json", "pipesEndpoints" to "/pipes/endpoints.json",
                "remoteConfigurations" to "/remote_configurations/remote_configurations.json", "pluginConfigurations" to "/plugin_configurations/plugin_configurations.json")) {
            assertEquals(type, configFiles[path], resolved("AppLoaderBridge", "getFile", type, null))
        }
        // 'styles' resolves '{}', while 'fonts' rejects.
        assertEquals("{}", resolved("AppLoaderBridge", "getFile", "styles", null))
        assertNotNull(call("AppLoaderBridge", "getFile", "fonts", null).rejected)

        // Switching to a layout that does not exist rejects and leaves 'home' current.
        assertNotNull(call("AppLoaderBridge", "switchLayout", "missing", null).rejected)
        assertEquals("home", resolved("AppLoaderBridge", "getCurrentLayoutId"))
        assertEquals(true, resolved("AppLoaderBridge", "switchLayout", "sports", null))
        assertEquals("sports", resolved("AppLoaderBridge", "getCurrentLayoutId"))
        // The default layout stays 'home' after the switch.
        assertEquals("home", resolved("AppLoaderBridge", "getDefaultLayoutId"))

        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network the request count is taken, so the reads below must be answered
        // without contacting the host.
        val requests = host.requests.size
        // cellStyles now follows the switched layout, 'sports', while pipesEndpoints has one path
        // shared by all layouts.
        assertEquals(configFiles["/layouts/sports/cell_styles.json"], resolved("AppLoaderBridge", "getFile", "cellStyles", null))
        assertEquals(configFiles["/pipes/endpoints.json"], resolved("AppLoaderBridge", "getFile", "pipesEndpoints", null))
        assertEquals(requests, host.requests.size)
    }
}
