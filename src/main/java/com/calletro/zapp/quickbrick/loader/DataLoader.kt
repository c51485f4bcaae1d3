/*
 * Fetches the remote configuration and the plugin configuration through the default loader cache
 * and stores the results in app-wide state. initialize wraps this work in a Completable whose body
 * runs on subscription and launches on the IO dispatcher. The two loads and the delegate's onStart
 * run concurrently; after that, app data is persisted and the parsed remote configuration is
 * passed to the delegate. Failures are logged rather than emitted, so subscribers see completion
 * either way.
 */
package com.calletro.zapp.quickbrick.loader

import android.content.Context
import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.LocalizationHelper
import com.calletro.zapp.model.APAppMetaData
import io.reactivex.Completable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * This class loads data required in order to load the theme.
 * It is responsible for loading data for plugin configurations and remote configurations.
 */
object DataLoader {
    const val GENERAL_SETTINGS_KEY = "general_settings"
    const val LAYOUT_ID_MOBILE_KEY = "layout_id"
    const val LAYOUT_ID_TABLET_KEY = "tablet_layout_id"

    /**
     * Both callbacks run on an IO-dispatcher thread: onStart runs alongside the loads, and
     * onRemoteConfigurationAvailable runs only after both loads succeed.
     */
    interface IDataLoaderDelegate {
        fun onStart()
        fun onRemoteConfigurationAvailable(remoteConfiguration: JSONObject)
    }

    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        delegate: IDataLoaderDelegate? = null
    ): Completable {
        // When offline, the Completable completes at once, without initializing the cache or
        // calling the delegate.
        if (!APConnectivity.isConnected(context)) {
            return Completable.complete()
        }

        val appContext = context.applicationContext

        return Completable.create { emitter ->
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    LoaderCache.getDefault().initialize()

                    coroutineScope {
                        // If any of the three tasks throws, awaitAll fails and the others are
                        // cancelled; the catch below then logs the error, and persistence and the
                        // second callback are skipped.
                        val asyncResults = awaitAll(
                            async { loadRemoteConfigurationSafe() },
                            async { loadPluginConfigurations() },
                            async { delegate?.onStart() }
                        )

                        // awaitAll keeps the argument order, so index 0 is the remote
                        // configuration, but the list's element type is general, hence the cast
                        // below.
                        val remoteConfiguration = asyncResults[0]
                        AppData.persistAppData(appContext)
                        delegate?.onRemoteConfigurationAvailable(remoteConfiguration as JSONObject)
                    }
                } catch (throwable: Throwable) {
                    APLogger.error("DataLoader", "DataLoader initialize error", throwable)
                }
                emitter.onComplete()
            }
        }
    }

    /**
     * Does nothing when no plugin named default_theme is found.
     */
    private fun loadDefaultTheme() {
        PluginManager.getInstance()
            .getPlugin("default_theme")
            ?.let { localizationPlugin ->
                AppData.setAppLocalization(LocalizationHelper.fromPlugin(localizationPlugin))
            }
    }

    private fun loadPluginConfigurations() {
        val cacheKey = getPluginsUrl()
        // The same URL string is passed for both fetch arguments, and only the first component of
        // the result is used.
        val (plugins) = LoaderCache.getDefault().fetch(cacheKey, cacheKey)
        PluginManager.getInstance().setRemotePluginConfiguration(plugins)
        loadDefaultTheme()
    }

    private fun loadRemoteConfigurationSafe(): JSONObject {
        val cacheKey = getRemoteConfigurationUrl()
        val (remoteConfigurations) = LoaderCache.getDefault().fetch(cacheKey, cacheKey)
        APLogger.getLogger().debug(
            "DataLoader",
            "remote_configurations data loaded",
            mapOf(
                "url" to cacheKey,
                "json" to remoteConfigurations
            )
        )

        AppData.setRemoteConfigurationJson(remoteConfigurations)
        return JSONObject(remoteConfigurations).also { json ->
            loadLocalizations(json)
        }
    }

    private fun loadLocalizations(json: JSONObject) {
        // getJSONObject throws if the localizations key is missing; for example, a configuration
        // of {} fails the whole initialize run, which then only logs the error.
        AppData.setAvailableLocalizations(
            json.getJSONObject("localizations").keys()
                .asSequence()
                .toList()
        )
    }

    @JvmStatic
    fun getRemoteConfigurationUrl(): String = APAppMetaData.buildUrl(
        "remote_configurations",
        "remote_configurations.json"
    )

    @JvmStatic
    fun getPluginsUrl(): String = APAppMetaData.buildUrl(
        "plugin_configurations",
        "plugin_configurations.json"
    )
}
