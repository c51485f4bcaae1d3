/*
 * Analytics agent that builds one Youbora plugin per player and sends each logged event to those
 * per-player routers and to a screen adapter. setParams stores the account code, the user id
 * storage key and the whole config map. Without setParams, accountId stays null, so initialization
 * logs an error and every player is ignored. playerDidCreate builds options from the configs, the
 * player's entry, an optional user id read from storage, the streaming type and a custom media id.
 * It then stores a router for that player and hands the plugin to the screen adapter.
 * playerDidDismiss, stopTrackingSession, resumeTracking and disable close, disable, re-enable or
 * drop those routers.
 */
package com.calletro.analytics.youbora

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.content.Context
import android.text.TextUtils
import com.calletro.analytics.BaseAnalyticsAgent
import com.calletro.analytics.adapters.IAnalyticsAdapter
import com.calletro.analytics.youbora.configs.YouboraBundleBuilder
import com.calletro.analytics.youbora.kaltura.YouboraKalturaBuilder
import com.calletro.analytics.youbora.routers.BaseYouboraPlayerRouter
import com.calletro.analytics.youbora.routers.ExoPlayerRouter
import com.calletro.analytics.youbora.routers.PlayerRouter
import com.calletro.analytics.youbora.utils.MimeHelper
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.delayedplugin.DelayedPlugin
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppContext
import com.facebook.react.uimanager.ThemedReactContext
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.plugin.Options
import com.npaw.youbora.lib6.plugin.Plugin
import java.util.TreeMap

class YouboraAnalyticsAgent : BaseAnalyticsAgent(), DelayedPlugin, PlayerReceiverPlugin {

    /*
    * Plugin configuration.
    */
    private var accountId: String? = null
    /**
     * A storage reference for the user id, either "bucket.key" or a bare key; when blank, no user
     * id is passed to the options builder.
     */
    private var userIdKey: String? = null

    /*
    * All plugin parameters, passed on to the Youbora options builder.
    */
    private var pluginConfigs: Map<Any?, Any?> = mapOf()

    /**
     * Note: we will hold once instance of Youbora per player (see methods playerDidCreate)
     */
    private val playerRouters: MutableMap<PlayerSenderPlugin, BaseYouboraPlayerRouter> = mutableMapOf()

    /**
     * Screen analytics adapters
     */
    private val screenRouters: MutableList<IAnalyticsAdapter> = mutableListOf()


    /**
     * A missing key or a null value gives false, and any text other than "true" in any letter case
     * is false as well.
     */
    private fun getBooleanValue(map: Map<Any?, Any?>, key: String): Boolean {
        // Plug-in configurations hand their values on as text, so "true" counts as well.
        return map[key]?.toString()?.toBoolean() ?: false
    }

    /**
     * A missing key and a null value both give an empty string, so callers only need to test for
     * emptiness.
     */
    private fun getValue(map: Map<Any?, Any?>, key: String): String {
        return if (map.containsKey(key)) { map[key]?.toString() ?: "" } else { "" }
    }

    /**
     * Reads entry["extensions"]["guid"]; a null entry, a non-map extensions value or a non-string
     * guid gives null instead of a cast failure.
     */
    private fun getCustomMediaId(entry: Map<String, Any?>?): String? {
        val extensions: Map<String, Any?> = entry?.get("extensions") as? Map<String, Any?> ?: return null
        val guid: String = extensions["guid"] as? String ?: return null

        return guid
    }

    /**
     * HLS is tested before DASH, so a source matching both reports HLS. A missing src is passed as
     * an empty string, and a missing or non-map content leaves both src and type null.
     */
    private fun getStreamingType(entry: Map<String, Any?>): String? {
        val content: Map<String, Any?>? = entry["content"] as? Map<String, Any?>
        val params = Pair(content?.get("src") as? String, content?.get("type") as? String)

        val streamingType = when {
            MimeHelper.checkHLS(params.first ?: "", params.second) -> "HLS"
            MimeHelper.checkDASH(params.first ?: "", params.second) -> "DASH"
            else -> null
        }

        return streamingType
    }

    /**
     * Seeds the plugin's activity from the player view's context when it is a ThemedReactContext,
     * then follows later activities through app-wide lifecycle callbacks.
     */
    private fun setActivityForYoubora(youbora: Plugin, router: PlayerSenderPlugin) {
        val activitySource = (router.senderView.context as? ThemedReactContext)

        youbora.activity = activitySource?.currentActivity

        (AppContext.get() as Application).registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityPaused(activity: Activity) = Unit
                override fun onActivityResumed(activity: Activity) = Unit
                override fun onActivityStarted(activity: Activity) = Unit
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
                override fun onActivityStopped(activity: Activity) = Unit

                override fun onActivityDestroyed(activity: Activity) {
                    // The reference is cleared only when the destroyed activity is the one held,
                    // so destroying some other activity keeps the current one.
                    if (youbora.activity == activity) {
                        youbora.activity = null
                    }
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    // Any newly created activity in the app replaces the one the plugin holds.
                    youbora.activity = activity
                }
            }
        )
    }

    /**
     * Each router is closed before the map is cleared. Screen adapters are dropped too and only
     * return on the next initializeAnalyticsAgent.
     */
    private fun stopAllTrackers() {
        playerRouters.values.forEach {
            it.close()
        }
        playerRouters.clear()
        screenRouters.clear()
    }


    override fun initializeAnalyticsAgent(context: Context) {
        super.initializeAnalyticsAgent(context)

        // Clearing first stops repeated initialization from stacking adapters. The adapter is
        // added before the account check, so it exists even when initialization stops early.
        screenRouters.clear()
        screenRouters.add(
            ScreenAdapter(
                getBooleanValue(pluginConfigs, KEY_IS_SCREEN_ANALYTICS_ENABLED)
            )
        )

        // without the account code the plugin can't be initialized, so log an error and exit
        if (TextUtils.isEmpty(accountId)) {
            APLogger.error(
                TAG,
                "Failed to initialize plugin. Missing configuration parameter: $ACCOUNT_CODE"
            )
            return
        }

        // setup logging for youbora
        YouboraLog.run {
            // Youbora logs at its most verbose level, and the logger below maps each Youbora level
            // onto the matching APLogger level, printing nothing for SILENT.
            setDebugLevel(YouboraLog.Level.VERBOSE)
            addLogger(object : YouboraLog.YouboraLogger {
                override fun logYouboraMessage(message: String, logLevel: YouboraLog.Level) {
                    when (logLevel) {
                        YouboraLog.Level.SILENT -> {
                            // silent, do not print anything
                        }
                        YouboraLog.Level.ERROR -> APLogger.error(TAG, message)
                        YouboraLog.Level.WARNING -> APLogger.warn(TAG, message)
                        YouboraLog.Level.NOTICE -> APLogger.info(TAG, message)
                        YouboraLog.Level.DEBUG -> APLogger.debug(TAG, message)
                        YouboraLog.Level.VERBOSE -> APLogger.verbose(TAG, message)
                    }
                }
            })
        }
    }

    override fun logEvent(eventName: String, params: TreeMap<String, String>?) {
        super.logEvent(eventName, params)
        // Every player router receives every event.
        playerRouters.values.forEach {
            it.routeEvent(eventName, params)
        }
        // any stops at the first adapter whose routeEvent returns true, so later adapters skip an
        // event that was already handled.
        screenRouters.any {
            it.routeEvent(eventName, params)
        }
    }

    override fun playerDidCreate(player: PlayerSenderPlugin) {
        // Without an account code no plugin is built and the player is never stored.
        if (!isConfigured()) {
            return
        }

        // A second call for the same player is rejected, keeping the first plugin and router.
        if (playerRouters.containsKey(player)) {
            APLogger.error(
                TAG,
                "Router for player instance already exist, playerDidCreate called twice?"
            )
            return
        }

        // A miss in storage is not logged here; the user id is simply null.
        val userIdParam: String? = if (!userIdKey.isNullOrBlank()) {
            resolveStorage(userIdKey ?: "", logErrors = false)
        } else {
            null
        }

        // Perform the initialization and setup
        val options = Options(
            YouboraBundleBuilder.build(
                pluginConfigs,
                player.entry,
                accountId,
                userIdParam,
                getStreamingType(player.entry),
                getCustomMediaId(player.entry)
            )
        )

        val youbora = Plugin(options, AppContext.get())
        setActivityForYoubora(youbora, player)

        // When ExoPlayerRouter.tryCreate returns null, the generic PlayerRouter wraps the plugin
        // instead.
        playerRouters[player] =
            ExoPlayerRouter.tryCreate(player, youbora) ?: PlayerRouter(youbora)

        // The screen adapter always holds the plugin of the most recently created player.
        screenRouters.forEach { routher -> (routher as? ScreenAdapter)?.setPlugin(youbora) }
    }


    override fun playerDidDismiss(player: PlayerSenderPlugin) {
        if (!isConfigured()) {
            return
        }

        // remove both looks up and drops the router, so a second dismiss finds nothing and only
        // logs.
        val trackerRouter = playerRouters.remove(player)

        if (trackerRouter == null) {
            APLogger.error(
                TAG,
                "Router for player instance does not exist, playerDidCreate was not called or playerDidDismiss called twice?"
            )
        } else {
            trackerRouter.close()
        }
    }

    override fun resumeTracking(context: Context) {
        super.resumeTracking(context)
        playerRouters.values.forEach {
            it.enable()
        }
        // Screen tracking is restored from the configuration rather than forced on, so a screen
        // flag that is off stays off after resume.
        screenRouters.forEach { routher ->
            (routher as? ScreenAdapter)?.let {
                it.isEnabled = getBooleanValue(pluginConfigs, KEY_IS_SCREEN_ANALYTICS_ENABLED)
            }
        }
    }

    override fun setParams(params: MutableMap<*, *>) {
        super.setParams(params)

        // Unchecked cast; values are later read loosely and turned into text by getValue.
        val pairs = params as Map<Any?, Any?>
        // Missing keys become empty strings, which isConfigured and the blank check in
        // playerDidCreate treat as unset.
        accountId = getValue(pairs, ACCOUNT_CODE)
        userIdKey = getValue(pairs, USER_ID_KEY)
        // The whole map is kept so that the screen flag and the Youbora options can be read from
        // it later.
        pluginConfigs = pairs

        YouboraKalturaBuilder.setConfigs(accountId, userIdKey, params)
    }

    override fun stopTrackingSession(context: Context?) {
        super.stopTrackingSession(context)
        // Routers are disabled rather than closed, so resumeTracking can re-enable the same
        // plugins.
        playerRouters.values.forEach {
            it.disable()
        }
        screenRouters.forEach { routher ->
            (routher as? ScreenAdapter)?.let {
                it.isEnabled = false
            }
        }
    }

    // -----------------------------------------------------------------------------------environment

    private fun isConfigured(): Boolean {
        // Null and empty both count as unconfigured.
        return !TextUtils.isEmpty(accountId)
    }

    /**
     * Closes all player trackers and drops the screen adapters.
     */
    override fun disable(): Boolean {
        // Closed routers are gone, and a player needs a new playerDidCreate to be tracked again.
        stopAllTrackers()
        return true
    }

    /**
     * Reports completion of the played item immediately.
     */
    override fun playerDidFinishPlayItem(player: PlayerSenderPlugin, completion: PlayerEventCompletionListener) {
        completion.onFinish(true)
    }

    /**
     * Progress updates are not used by this agent.
     */
    override fun playerProgressUpdate(player: PlayerSenderPlugin, timeInterval: Long, length: Long) {
    }

    companion object {
        const val TAG = "YouboraAnalyticsAgent"

        /**
         * Keys read from the plugin params in setParams and initializeAnalyticsAgent.
         */
        private const val ACCOUNT_CODE = "account_code"
        private const val USER_ID_KEY = "user_identity_storage_key"
        private const val KEY_IS_SCREEN_ANALYTICS_ENABLED = "is_screen_analytics_enabled"

        /**
         * "bucket.key" splits at the first dot, so "a.b.c" reads key "b.c" from bucket "a"; a param
         * without a dot reads that key from "calletro.v2". Session storage wins over local storage.
         */
        internal fun resolveStorage(param: String, logErrors: Boolean): String? {
            // With a leading dot, as in ".id", the bucket name is empty rather than null, so the
            // default bucket below is not used.
            val declaredStorage = param.indexOf(".")
            val bucketStoragePair: Pair<String?, String> =
                if (declaredStorage == -1) {
                    Pair(null, param)
                } else {
                    Pair(param.substring(0, declaredStorage), param.substring(declaredStorage + 1))
                }

            val bucketName = bucketStoragePair.first

            SessionStorage.get(bucketStoragePair.second, bucketName ?: "calletro.v2")?.let {
                return it
            }

            LocalStorage.get(bucketStoragePair.second, bucketName ?: "calletro.v2")?.let {
                return it
            }

            // Callers pass false when a missing value is normal, as playerDidCreate does for the
            // user id.
            if (logErrors) {
                APLogger.error(TAG, "Failed to resolve storage parameter $param")
            }

            return null
        }
    }
}
