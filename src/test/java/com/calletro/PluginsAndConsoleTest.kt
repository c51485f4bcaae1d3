/*
 * Drives the SDK's plug-in manager, push manager, debug console and device helpers after
 * startAppSdk has booted it. Plug-ins come from manifest JSON built with manifest and pluginEntry,
 * and the test classes named there record what the manager calls on them, so each test checks
 * behaviour through those records. Console commands travel as events on the EventBus, and
 * console() idles the main looper after each publish so their effects show before the next
 * assertion.
 */
package com.calletro

import android.content.Intent
import android.os.Looper
import android.view.View
import com.calletro.debugging.ConsoleCommands
import com.calletro.debugging.DebugFeatures
import com.calletro.eventbus.EventBus
import com.calletro.plugin_manager.Parser
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.plugin_manager.push_plugin.PushManager
import com.calletro.plugin_manager.push_plugin.helper.PushPluginsType
import com.calletro.plugin_manager.push_plugin.listeners.PushTagRegistrationI
import com.calletro.storage.LocalStorage
import com.calletro.util.OSUtil
import com.drabelix.testing.startAppSdk
import events.Event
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Plug-ins from their manifest, push across push plug-ins, the console and feature flags, device facts. */
@RunWith(RobolectricTestRunner::class)
class PluginsAndConsoleTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun start() = startAppSdk(app)

    @Test
    fun aManifestsPluginsAreCreatedInitiatedAndSwitched() {
        val json = manifest(
            pluginEntry("switchable", "general", SwitchablePlugin::class.java),
            pluginEntry("fixed", "general", FixedPlugin::class.java),
            pluginEntry("menu", "menu", FixedPlugin::class.java),
            """{"plugin":{"identifier":"untyped","name":"untyped"}}""")
        // parsePlugins keeps the manifest order and leaves out the entry that has no type.
        assertEquals(listOf("switchable", "fixed", "menu"), Parser().parsePlugins(json).map { it.identifier })
        val plugins = PluginManager.getInstance()
        // Setting the configuration creates and initiates each plug-in, so their instances can be
        // fetched below.
        plugins.setRemotePluginConfiguration(json)
        // fromStr maps menu to the root activity manager type and push_provider to PUSH, and it
        // ignores case.
        assertEquals(Plugin.Type.ROOT_ACTIVITY_MANAGER, Plugin.Type.fromStr("menu"))
        assertEquals(Plugin.Type.PUSH, Plugin.Type.fromStr("push_provider"))
        assertEquals(Plugin.Type.GENERAL, Plugin.Type.fromStr("GENERAL"))

        val switchable = plugins.getInitiatedPlugin("switchable")!!.instance as SwitchablePlugin
        // SwitchablePlugin records the identifier of each plug-in model it is handed; initiation
        // adds the first one.
        assertEquals(listOf("switchable"), switchable.models)
        assertTrue(plugins.disablePlugin("switchable"))
        assertTrue(switchable.disabled)
        assertFalse(plugins.isPluginEnabled("switchable"))
        // Disabled plug-ins drop out of getInitiatedPlugins, and menu has another type, so only
        // fixed is left.
        assertEquals(listOf("fixed"), plugins.getInitiatedPlugins(Plugin.Type.GENERAL).map { it.plugin.identifier })
        // A plug-in that cannot stop while the app runs stays on.
        assertFalse(plugins.disableAllPlugins(Plugin.Type.fromStr("general")))
        assertTrue(plugins.isPluginEnabled("fixed"))
        // Enabling all general plug-ins hands switchable its model again, which gives the second
        // entry below.
        assertTrue(plugins.enableAllPlugins(Plugin.Type.GENERAL))
        assertEquals(listOf("switchable", "switchable"), switchable.models)
        assertFalse(plugins.enablePlugin("unknown"))
        // A type string that matches no plug-in enables nothing, so the call returns false, as it
        // does for an unknown identifier.
        assertFalse(plugins.enableAllPlugins(Plugin.Type.fromStr("nonsense")))
    }

    @Test
    fun aPlayersLifeReachesThePluginsThatDependOnPlayers() {
        PluginManager.getInstance().setRemotePluginConfiguration(manifest(
            pluginEntry("watcher", "analytics", PlayerWatcher::class.java),
            pluginEntry("other", "general", FixedPlugin::class.java)))
        val watcher = PluginManager.getInstance().getInitiatedPlugin("watcher")!!.instance as PlayerWatcher
        // SenderPlayer wraps a plain view; the manager forwards each lifecycle call to the
        // plug-ins that depend on players, and the watcher records them in order.
        val player = SenderPlayer(View(app))
        val finished = mutableListOf<Boolean>()

        PlayerDependencyPluginManager.playerDidCreate(player)
        PlayerDependencyPluginManager.playerProgressUpdate(player, 1, 2)
        // Triggering by event name reaches the same progress callback as the direct call, so the
        // watcher records a second progress entry.
        PlayerDependencyPluginManager.triggerEvent("playerProgressUpdate", player)
        // While the watcher still depends on the player, the finish callback gets false.
        PlayerDependencyPluginManager.playerDidFinishPlayItem(player) { finished += it }
        PlayerDependencyPluginManager.playerDidDismiss(player)
        // Nobody depends on a dismissed player: its item counts as finished at once.
        PlayerDependencyPluginManager.playerDidFinishPlayItem(player) { finished += it }
        assertEquals(listOf("create", "progress 1/2", "progress 5/10", "finish", "dismiss"), watcher.seen)
        assertEquals(listOf(false, true), finished)
    }

    @Test
    fun pushTagsAndTheSwitchGoToEveryPushPlugin() {
        // Both plug-ins have the push_provider type, so every push call below reaches each of them
        // once.
        PluginManager.getInstance().setRemotePluginConfiguration(manifest(
            pluginEntry("first", "push_provider", RecordingPushPlugin::class.java),
            pluginEntry("second", "push_provider", RecordingPushPlugin::class.java)))
        val providers = listOf("first", "second").map { PluginManager.getInstance().getInitiatedPlugin(it)!!.instance as RecordingPushPlugin }
        val completed = mutableListOf<String>()
        val callback = object : PushTagRegistrationI {
            override fun pushRregistrationTagComplete(pushPluginType: PushPluginsType, success: Boolean) { completed += "added $success" }
            override fun pushUnregistrationTagComplete(pushPluginType: PushPluginsType, success: Boolean) { completed += "removed $success" }
        }

        PushManager.addTagToPlugins(app, PushPluginsType.firebase, listOf("news", "sport"), callback)
        PushManager.removeTagToPlugins(app, PushPluginsType.firebase, listOf("news"), callback)
        val listed = mutableListOf<List<String>>()
        PushManager.getPluginTagList(app, PushPluginsType.firebase) { _, tags -> listed += tags }
        // Each add and remove is confirmed once per plug-in, and removing news leaves only sport
        // in each plug-in's tag list.
        assertEquals(listOf("added true", "added true", "removed true", "removed true"), completed)
        assertEquals(listOf(listOf("sport"), listOf("sport")), listed)

        // Turning push off disables every provider and stores the setting in local storage as the
        // string false.
        PushManager.setPushEnabled(app, false)
        assertEquals(listOf(false, false), providers.map { it.enabled })
        assertEquals("false", LocalStorage.get(PushManager.PUSH_NOTIFICATIONS_ENABLED_KEY))
        assertFalse(PushManager.getPushEnabled())
        assertNotNull(PushManager.getProvider("firebase"))
        assertNull(PushManager.getProvider("other"))
    }

    /**
     * Publishes the line as a console command event, then idles the main looper so the work the
     * command posts there runs before the caller asserts.
     */
    private fun console(line: String) {
        EventBus.instance.publish(Event(line, "test", ConsoleCommands.EventBusCmdMessage))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun consoleCommandsAndFeatureFlags() {
        console("debug.flag.on http_logging")
        assertTrue(DebugFeatures.isFeatureFlagEnabled("http_logging"))
        console("debug.flag.off http_logging")
        assertFalse(DebugFeatures.isFeatureFlagEnabled("http_logging"))
        // A newly registered flag takes its default value, which is on here.
        DebugFeatures.registerFeatureFlag(DebugFeatures.FeatureFlag("verbose", "tools", "More logs", true))
        assertTrue(DebugFeatures.isFeatureFlagEnabled("verbose"))
        console("debug.flag.off verbose")
        // Registering the same flag again keeps the off state set from the console and does not
        // reset it to the default.
        DebugFeatures.registerFeatureFlag(DebugFeatures.FeatureFlag("verbose", "tools", "More logs", true))
        assertFalse(DebugFeatures.isFeatureFlagEnabled("verbose"))

        // Clearing the log first leaves only the output of the three commands below.
        ShadowLog.clear()
        console("cmdlist")
        console("debug.flag.list")
        console("nonsense now")
        val log = ShadowLog.getLogs().joinToString("\n") { it.msg }
        // cmdlist prints every registered command on its own line in alphabetical order.
        assertTrue(log, log.contains("Registered commands:\ncmdlist\ndebug.flag.list\ndebug.flag.off\ndebug.flag.on\nlayout.set\nopen"))
        assertTrue(log, log.contains("verbose: false. More logs"))
        // A line whose first word has no handler is logged and not thrown.
        assertTrue(log, log.contains("Command handler is not registered for nonsense"))

        console("open https://example.org/page")
        // layout.set opens a URL in the app's own scheme that presents the layout through
        // rivers_configuration_id.
        console("layout.set home")
        // The latest start comes first.
        val opened = listOf(shadowOf(app).nextStartedActivity, shadowOf(app).nextStartedActivity).reversed()
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW), opened.map { it.action })
        assertEquals(listOf("https://example.org/page", "tvbridge://present?rivers_configuration_id=home"), opened.map { it.dataString })
    }

    @Test
    fun deviceFacts() {
        // Under this test setup the device counts as a TV and not a tablet.
        assertTrue(OSUtil.isTv())
        assertFalse(OSUtil.isTablet())
        assertEquals(app.resources.displayMetrics.widthPixels, OSUtil.getScreenWidth(app))
        assertEquals(app.packageName, OSUtil.getBundleId())
        assertTrue(OSUtil.getDeviceName(app).isNotEmpty())
        assertEquals(OSUtil.getAppVersion(app), OSUtil.getZappAppVersion())
    }
}
