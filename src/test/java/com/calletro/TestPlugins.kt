/*
 * Supplies the plug-in classes and manifest helpers that the tests load through the plug-in
 * manager. The JSON built by pluginEntry and manifest names a class by its fully qualified name,
 * the manager is expected to create it, and each class records what the SDK then asks of it in
 * public lists and flags that the tests read back. SwitchablePlugin and FixedPlugin both log their
 * creation into one companion list, which is process-wide and so outlives a single test.
 */
package com.calletro

import android.content.Context
import android.view.View
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.plugin_manager.GenericPluginI
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.delayedplugin.DelayedPlugin
import com.calletro.plugin_manager.push_plugin.PushContract
import com.calletro.plugin_manager.push_plugin.helper.PushPluginsType
import com.calletro.plugin_manager.push_plugin.listeners.PushTagLoadedI
import com.calletro.plugin_manager.push_plugin.listeners.PushTagRegistrationI

/** Plug-ins that a manifest names by class, as a host app's plug-ins would be; each records what it was told. */
class SwitchablePlugin : GenericPluginI, DelayedPlugin {
    /**
     * Identifiers of every Plugin model handed in, in order, so a repeated assignment shows as a
     * repeat.
     */
    val models = mutableListOf<String>()
    var disabled = false

    init { created += this }

    /**
     * Taking a model also clears disabled, so after a new model the plug-in always counts as
     * enabled.
     */
    override fun setPluginModel(plugin: Plugin) {
        models += plugin.identifier
        disabled = false
    }

    /**
     * Always reports success, so every disable request to this plug-in succeeds.
     */
    override fun disable(): Boolean {
        disabled = true
        return true
    }

    companion object {
        /**
         * Shared by all instances and by FixedPlugin, so it counts creations across both classes.
         */
        val created = mutableListOf<Any>()
    }
}

/**
 * Implements no plug-in interface and only records that it was created.
 */
class FixedPlugin {
    init { SwitchablePlugin.created += this }
}

/**
 * Push provider that keeps its tags in memory and answers each tag callback at once with success,
 * under the firebase plug-in type.
 */
class RecordingPushPlugin : PushContract {
    val tags = mutableListOf<String>()
    var started = false
    var enabled: Boolean? = null
    var params: Map<String, String> = emptyMap()

    override fun initPushProvider(context: Context) { started = true }
    override fun registerPushProvider(context: Context, registrationId: String) {}
    /**
     * Tags are appended without de-duplication, so registering the same tag twice stores it twice.
     */
    override fun addTagToProvider(context: Context, tags: List<String>, callback: PushTagRegistrationI) {
        this.tags += tags
        callback.pushRregistrationTagComplete(pluginType, true)
    }
    override fun removeTagToProvider(context: Context, tags: List<String>, callback: PushTagRegistrationI) {
        // Removing with a set drops every occurrence of each named tag, not only the first.
        this.tags -= tags.toSet()
        callback.pushUnregistrationTagComplete(pluginType, true)
    }
    /**
     * Hands back a copy, so the caller's list does not change when tags are later added or
     * removed.
     */
    override fun getTagList(context: Context, callback: PushTagLoadedI) = callback.pushTagsLoaded(pluginType, tags.toList())
    override fun setPushEnabled(context: Context, enabled: Boolean) { this.enabled = enabled }
    override fun getPluginType() = PushPluginsType.firebase
    override fun setPluginParams(params: Map<String, String>) { this.params = params }
}

/** A plug-in manifest entry, as the app's plug-in configuration lists it. */
fun pluginEntry(id: String, type: String, cls: Class<*>? = null, configuration: String = "{}") =
    """{"plugin":{"identifier":"$id","name":"$id","type":"$type"${cls?.let { ""","api":{"class_name":"${it.name}"}""" } ?: ""}},"configuration_json":$configuration}"""

/**
 * Entries are joined as they are, so each must already be a complete JSON object; for example
 * manifest(pluginEntry("nav", "menu")) gives
 * [{"plugin":{"identifier":"nav","name":"nav","type":"menu"},"configuration_json":{}}], and with
 * no entries the result is [].
 */
fun manifest(vararg entries: String) = entries.joinToString(",", "[", "]")

/**
 * Records each player callback by name; finishing a play item also completes at once through
 * onFinish(false).
 */
class PlayerWatcher : PlayerReceiverPlugin {
    val seen = mutableListOf<String>()

    override fun playerDidCreate(player: PlayerSenderPlugin) { seen += "create" }
    override fun playerDidDismiss(player: PlayerSenderPlugin) { seen += "dismiss" }
    override fun playerDidFinishPlayItem(player: PlayerSenderPlugin, completion: PlayerEventCompletionListener) {
        seen += "finish"
        completion.onFinish(false)
    }
    // Progress is kept as one string, for example 'progress 5/10' for a current time of 5 and a
    // duration of 10.
    override fun playerProgressUpdate(player: PlayerSenderPlugin, currentTime: Long, duration: Long) { seen += "progress $currentTime/$duration" }
}

/** A player as the player views hand themselves to their dependent plug-ins. */
class SenderPlayer(override var senderView: View) : PlayerSenderPlugin {
    override var senderMediaSource: Any = "media"
    override var senderAdsUrl = ""
    override var entry: Map<String, Any> = emptyMap()
    override var pluginPlayerContainer: Any? = null
    /**
     * The player object is the sender itself.
     */
    override var playerObject: Any = this
    /**
     * Fixed duration 10 and position 5, so anything derived from them is predictable.
     */
    override fun playbackDuration() = 10L
    override fun playbackPosition() = 5L
    override fun pluggablePlayerPause() {}
    override fun pluggablePlayerResume() {}
}

/** An analytics plug-in that records what the analytics fan-out hands it. */
class RecordingAgent : com.calletro.analytics.BaseAnalyticsAgent() {
    val calls = mutableListOf<String>()

    override fun logEvent(name: String, extraParams: java.util.TreeMap<String, String>?) {
        // The parameters are copied to a plain map for printing; a null map prints as 'null'.
        calls += "event $name ${extraParams?.toMap()}"
    }
    override fun startTimedEvent(name: String, params: java.util.TreeMap<String, String>?) { calls += "start $name $params" }
    override fun endTimedEvent(name: String, params: java.util.TreeMap<String, String>?) { calls += "end $name $params" }
    override fun setScreenView(activity: android.app.Activity?, name: String) { calls += "screen $name" }
    override fun sendUserProperties(properties: org.json.JSONObject) { calls += "user $properties" }
}

/** Hands the app a plug-in manifest as its start-up load does: the analytics agents are then made from it. */
fun loadManifest(vararg entries: String) {
    // The manifest must be set before the analytics load below, which reads it.
    com.calletro.plugin_manager.PluginManager.getInstance().setRemotePluginConfiguration(manifest(*entries))
    com.calletro.analytics.AnalyticsAgentUtil.getInstance().onAnalyticsDataLoaded(org.robolectric.RuntimeEnvironment.getApplication())
}
