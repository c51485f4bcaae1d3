/*
 * Exposes a React Native module named AppLoaderBridge that reports layout ids, hands configuration
 * files to JavaScript as JSON strings through promises, and switches the active layout. getFile
 * maps a string key to a RequestedFileType. Plugin configurations, stored remote configuration and
 * styles are answered at once; other types go through fetchByType, which picks a URL and cache
 * key, then fetchFile, which reads LoaderCache when offline or fetches on an IO coroutine when
 * online. switchLayout loads the new layout's files in parallel and writes its id to
 * SessionStorage only when they all arrive; later active-id lookups read that value.
 */
package com.calletro.ui.quickbrick.modules

import com.calletro.loader.LoaderCache
import com.calletro.plugin_manager.PluginManager
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.ui.loaders.AppDataLoader
import com.calletro.util.APConnectivity
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.zapp.model.APAppMetaData
import com.calletro.zapp.quickbrick.loader.DataLoader
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each ReactMethod settles its Promise on the calling thread or later from a GlobalScope
 * coroutine, which is not tied to this module's lifecycle.
 */
class ReactNativeAppLoaderBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    companion object {
        private const val TAG = "AppLoaderBridge"
        private const val NAME = "AppLoaderBridge"
        /**
         * These strings are what JavaScript passes as the type argument of getFile; fromKeyToType
         * matches them exactly, so renaming one breaks existing callers.
         */
        const val KEY_LAYOUT_TYPE = "layout"
        const val KEY_CELL_STYLES_TYPE = "cellStyles"
        const val KEY_PRESETS_MAPPING_TYPE = "presetsMapping"
        const val KEY_PLUGIN_CONFIGURATIONS_TYPE = "pluginConfigurations"
        const val KEY_REMOTE_CONFIGURATION_TYPE = "remoteConfigurations"
        const val KEY_PIPES_ENDPOINT_TYPE = "pipesEndpoints"
        const val KEY_STYLES_TYPE = "styles"


    }

    /**
     * JavaScript finds this module under the name returned here.
     */
    override fun getName(): String = NAME

    @ReactMethod
    fun getCurrentLayoutId(promise: Promise) {
        // Resolves the session's active id, else the stored default id; resolves null when neither
        // is stored.
        promise.resolve(getCurrentLayoutIdFromStorage())
    }

    @ReactMethod
    fun getDefaultLayoutId(promise: Promise) {
        promise.resolve(getDefaultLayoutIdFromStorage())
    }

    @ReactMethod
    fun getFile(type: String, map: ReadableMap? = null, promise: Promise) {
        // For example, "cellStyles" maps to CellStyles and goes to fetchByType, while "Layout"
        // with a capital L matches nothing and is rejected with TAG as the error code.
        val requestedType = RequestedFileType.fromKeyToType(type)
        if (requestedType == null) {
            val err = "Requested type $type is not supported or missing"
            APLogger.error(TAG, err)
            promise.reject(TAG, err)
        } else {
            when (requestedType) {
                RequestedFileType.PluginConfigurations -> promise.resolve(PluginManager.getInstance().configurationsJson)
                RequestedFileType.RemoteConfiguration -> {
                    val json =
                        AppData.getRemoteConfigurationJson()
                    // An empty or missing in-memory remote configuration falls back to downloading
                    // it, so JavaScript still gets a value when AppData has none.
                    if (!json.isNullOrEmpty()) {
                        promise.resolve(json)
                    } else {
                        fetchByType(requestedType, promise)
                    }
                }
                RequestedFileType.Styles -> {
                    APLogger.error(TAG, "Requested type $type is deprecated, returning empty data")
                    // Resolving "{}" instead of rejecting gives callers a parseable empty JSON
                    // object.
                    promise.resolve("{}")
                }
                else -> fetchByType(requestedType, promise)

            }
        }
    }

    /**
     * Chooses the URL and cache key for each downloadable type. Layout, cell styles and presets
     * mapping build their URLs from getActiveLayoutId but use fixed cache keys, so the same key is
     * used whatever the layout id is.
     */
    private fun fetchByType(type: RequestedFileType, promise: Promise) {
        val url: String
        var key: String? = null
        when (type) {
            RequestedFileType.PipesEndpoint -> {
                url = APAppMetaData.buildPipesEndpointUrl("endpoints.json")
                key = AppDataLoader.CACHE_KEY_ENDPOINTS
            }
            RequestedFileType.Layout -> {
                url = AppDataLoader.getLayoutJsonUrl(getActiveLayoutId())
                key = "default_layout_id_layout"
            }
            RequestedFileType.CellStyles -> {
                url = APAppMetaData.buildCellStylesUrl(getActiveLayoutId())
                key = "default_layout_id_cell_style"
            }
            RequestedFileType.PresetsMapping -> {
                val cacheKey = "default_layout_id_presets_mapping"
                key = cacheKey
                // A cached presets mapping whose etag is "dummy" marks a layout without one; its
                // cached value is resolved and no request is made.
                LoaderCache.getDefault().getCached(cacheKey)?.let { cache ->
                    if ("dummy" == cache.etag) {
                        APLogger.debug(
                            TAG,
                            "Dummy preset mapping found, layout does not have one, returning empty value"
                        )
                        promise.resolve(cache.value)
                        return
                    }
                }
                url = APAppMetaData.buildPresetsMappingUrl(getActiveLayoutId())
            }
            RequestedFileType.RemoteConfiguration -> {
                // No cache key is set here, so the remote configuration is cached under its URL.
                url = DataLoader.getRemoteConfigurationUrl()
            }
            else -> {
                // PluginConfigurations and Styles are answered in getFile and only arrive here if
                // called from elsewhere; they are rejected rather than fetched.
                val err = "requested type $type should not be fetched after launch"
                APLogger.error(TAG, err)
                promise.reject(TAG, err)
                return
            }
        }
        // Files without a fixed cache key are cached by their url
        fetchFile(url, promise, key ?: url)

    }

    /**
     * Offline, only the cache can answer: a hit resolves its value, a miss rejects. Online, the
     * file is always fetched through LoaderCache.fetch on an IO thread, and an empty value counts
     * as failure and is rejected.
     */
    private fun fetchFile(url: String, promise: Promise, key: String) {
        if (!APConnectivity.isConnected(reactApplicationContext)) {
            LoaderCache.getDefault().getCached(key)?.let {
                APLogger.debug(TAG, "Returning cached file for $key")
                promise.resolve(it.value)
                return
            }

            val err = "No cached file found for $key and no internet connection"
            APLogger.error(TAG, err)
            promise.reject(TAG, err)
            return
        } else {
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    // Any exception from fetch leaves this scope and is caught below, so the
                    // promise is rejected with the cause attached instead of being left pending.
                    coroutineScope {
                        LoaderCache.getDefault().fetch(url, key).let {
                            if (it.value.isEmpty()) {
                                val err = "not possible to get requested file for url $url"
                                APLogger.error(TAG, err)
                                promise.reject(TAG, err)
                            } else {
                                promise.resolve(it.value)
                            }
                        }
                    }
                } catch (e: Exception) {
                    val err = "Failed to get requested file for url $url"
                    APLogger.error(TAG, err, e)
                    promise.reject(TAG, err, e)
                }
            }
        }

    }

    @ReactMethod
    fun switchLayout(layoutId: String, map: ReadableMap? = null, promise: Promise) {
        // Resolves true after the new layout's files load and the session ids are updated;
        // otherwise rejects.
        fetchNewLayoutFiles(layoutId, promise)
    }

    /**
     * Runs two tasks in parallel: one loads layout.json and, when it has a super component, the
     * presets mapping; the other loads the cell styles. Each task can only clear the shared
     * success flag. An exception, such as a JSONException from malformed layout JSON, cancels the
     * sibling task through coroutineScope and ends in the catch block.
     */
    private fun fetchNewLayoutFiles(layoutId: String, promise: Promise) {
        APLogger.info(TAG, "Layout switch requested: $layoutId")
        GlobalScope.launch(Dispatchers.IO) {
            try {
                var success = true
                coroutineScope {
                    listOf(
                        async {
                            val layoutJson = AppDataLoader.loadLayoutJson(layoutId)
                            if (layoutJson.isNotEmpty()) {
                                val layoutJsonObject = JSONObject(layoutJson)
                                if (AppDataLoader.hasSuperComponent(layoutJsonObject)) {
                                    APLogger.debug(
                                        TAG,
                                        "Layout has super component, loading presets mapping"
                                    )
                                    val presetsMappingJson =
                                        AppDataLoader.loadPresetsMappingJson(layoutId)
                                    if (presetsMappingJson.isNullOrEmpty()) {
                                        APLogger.error(
                                            TAG,
                                            "Failed to load switched presets_mapping.json"
                                        )
                                        success = false
                                    }
                                }
                            } else {
                                APLogger.error(TAG, "Failed to load switched layout.json")
                                success = false
                            }
                        },
                        async {
                            val cellStylesJson = AppDataLoader.loadCellStylesJson(layoutId)
                            if (cellStylesJson.isEmpty()) {
                                APLogger.error(TAG, "Failed to load switched cell_styles.json")
                                success = false
                            }
                        },
                    ).awaitAll()
                }

                // Session ids change only after every file loaded, so a failed switch leaves the
                // previous layout active for getActiveLayoutId. Both keys receive the same id.
                if (success) {
                    SessionStorage.set("rivers_configuration_id", layoutId)
                    SessionStorage.set("active_layout_id", layoutId)
                    APLogger.info(TAG, "Switched layout to $layoutId")
                    promise.resolve(true)
                } else {
                    promise.reject(
                        TAG,
                        "Failed to get switched layout files for layoutId $layoutId"
                    )
                }
            } catch (e: Exception) {
                val err = "Failed to get switched layout files for layoutId $layoutId"
                APLogger.error(TAG, err, e)
                promise.reject(TAG, err, e)
            }
        }
    }

    /**
     * Lookup order is session active id, then default id, then the AppData property.
     * getCurrentLayoutIdFromStorage already falls back to the default id, so the AppData property
     * is read only when both are null. A null result is passed straight to the URL builders.
     */
    private fun getActiveLayoutId(): String? {
        return getCurrentLayoutIdFromStorage()
            ?: getDefaultLayoutIdFromStorage() //default layout id can be null if the app missing default in its zapp configuration
            ?: AppData.getProperty("riversConfigurationId")
    }

    private fun getCurrentLayoutIdFromStorage(): String? {
        return SessionStorage.get("active_layout_id")
            ?: getDefaultLayoutIdFromStorage()
    }

    /**
     * A missing or empty value is logged but still returned. An empty string is not null, so it
     * stops the elvis chains in the callers.
     */
    private fun getDefaultLayoutIdFromStorage(): String? {
        return LocalStorage.get("default_layout_id").also {
            if (it.isNullOrEmpty()) {
                APLogger.error(
                    TAG,
                    "default_layout_id key is not in local storage, please update app in Zapp"
                )
            }
        }
    }

    /**
     * Binds each JavaScript key to the file type that getFile and fetchByType branch on.
     */
    enum class RequestedFileType(val key: String) {
        Layout(KEY_LAYOUT_TYPE),
        CellStyles(KEY_CELL_STYLES_TYPE),
        PresetsMapping(KEY_PRESETS_MAPPING_TYPE),
        PluginConfigurations(KEY_PLUGIN_CONFIGURATIONS_TYPE),
        RemoteConfiguration(KEY_REMOTE_CONFIGURATION_TYPE),
        PipesEndpoint(KEY_PIPES_ENDPOINT_TYPE),
        Styles(KEY_STYLES_TYPE);

        companion object {
            fun fromKeyToType(key: String): RequestedFileType? {
                // Linear, case-sensitive search over all seven values; an unknown key gives null,
                // which getFile rejects.
                return values().firstOrNull { it.key == key }
            }
        }
    }
}
