package com.calletro.ui.loaders

import android.content.Context
import com.calletro.loader.LoaderCache
import com.calletro.session.SessionStorage
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.calletro.util.exception.APException
import com.calletro.zapp.model.APAppMetaData
import com.calletro.zapp.quickbrick.loader.DataLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * App data loader that loads layout data and caches it once the remote configuration is available
 *
 * See implementations of [DataLoader.IDataLoaderDelegate] for details of data load
 */
object AppDataLoader {
    /**
     * HTTP E-tag used when "dummy" data is stored in cache
     */
    const val DUMMY_ETAG = "dummy"

    private const val TAG = "AppDataLoader"

    // Layout constants
    private const val DEFAULT_MOBILE_LAYOUT = "layout"
    private const val DEFAULT_TABLET_LAYOUT = "tablet_layout"

    // Cache keys
    const val CACHE_KEY_LAYOUT = "default_layout_id_layout"
    const val CACHE_KEY_CELL_STYLES = "default_layout_id_cell_style"
    const val CACHE_KEY_PRESETS_MAPPING = "default_layout_id_presets_mapping"

    const val CACHE_KEY_ENDPOINTS = "endpoints"

    // JSON keys for the general settings of the remote configuration
    private const val LAYOUT_PRESET_MAPPING_TABLET_URL_KEY = "tablet_presets_mapping_json_url"
    private const val LAYOUT_PRESET_MAPPING_MOBILE_URL_KEY = "presets_mapping_json_url"

    /**
     * Loads the pipes endpoint JSON file and stores it in application cache
     */
    private fun loadPipesEndpointJson(): String {
        val endpointsUrl = APAppMetaData.buildPipesEndpointUrl("endpoints.json")
        return LoaderCache.getDefault().fetch(endpointsUrl, CACHE_KEY_ENDPOINTS).component1()
    }

    /**
     * Data loader invoked after quick brick initialization
     */
    class LayoutLoader : DataLoader.IDataLoaderDelegate {

        /**
         * A failure to cache endpoints is only logged, so layout loading can still proceed.
         */
        override fun onStart() {
            try {
                loadPipesEndpointJson()
            } catch (e: Exception) {
                APLogger.error(TAG, "Failed to cache endpoints json", e)
            }
        }

        override fun onRemoteConfigurationAvailable(remoteConfig: JSONObject) {
            runBlocking {
                try {
                    // coroutineScope makes a failure in any async child cancel its siblings and
                    // rethrow here, where the outer catch logs it; runBlocking keeps this callback
                    // from returning until all caching is done.
                    coroutineScope {
                        val selectedLayout = selectDefaultLayout(remoteConfig)
                        if (selectedLayout == null || selectedLayout.id.isEmpty()) {
                            APLogger.warn(TAG, "Default layout id is missing, caching back compat file")
                            loadBackCompatFlow(this)
                        } else {
                            val defaultLayoutId = selectedLayout.id
                            awaitAll(
                                async { loadLayoutJson(defaultLayoutId) },
                                async { loadCellStylesJson(defaultLayoutId) },
                                async {
                                    // This branch must still yield a value for awaitAll, so the
                                    // dummy path returns null explicitly after caching "{}" under
                                    // the presets key with DUMMY_ETAG.
                                    if (selectedLayout.hasPresetsMapping) {
                                        loadPresetsMappingJson(defaultLayoutId)
                                    } else {
                                        APLogger.debug(TAG, "Preset mapping not present")
                                        // An empty JSON object is cached instead of leaving the
                                        // key unset, so readers of CACHE_KEY_PRESETS_MAPPING
                                        // always find valid JSON for the current layout.
                                        LoaderCache.getDefault().cache(
                                            CACHE_KEY_PRESETS_MAPPING,
                                            "{}",
                                            DUMMY_ETAG
                                        )
                                        null
                                    }
                                }
                            )

                            APLogger.debug(TAG, "Cached default layout $defaultLayoutId")
                        }
                    }
                } catch (e: Exception) {
                    APLogger.error(TAG, "AppDataLoader cache error", e)
                }
            }
        }

        /**
         * The layout must be fetched first because its "id" field supplies the layout id for the
         * cell styles and presets mapping requests that run in parallel afterwards.
         */
        private suspend fun loadBackCompatFlow(scope: CoroutineScope) {
            val layout = loadLayoutJson()
            val layoutJson = JSONObject(layout)
            // getString throws when "id" is absent, which aborts the whole back compat flow
            // through the caller's catch.
            val defaultLayout: String = layoutJson.getString("id")

            LocalStorage.set("default_layout_id", defaultLayout)
            SessionStorage.set("rivers_configuration_id", defaultLayout)

            // Both requests run in the caller's scope, so a failure in one cancels the other.
            awaitAll(
                scope.async {
                    loadCellStylesJson(id = defaultLayout)
                },
                scope.async {
                    // The presets mapping is only needed when some screen contains a
                    // quick-brick-super-component.
                    if (hasSuperComponent(layoutJson)) {
                        APLogger.debug(TAG, "Caching presets mapping for super component")
                        loadPresetsMappingJson(defaultLayout)
                    } else {
                        APLogger.debug(TAG, "No super component, skipping presets mapping caching")
                        LoaderCache.getDefault().cache(
                            CACHE_KEY_PRESETS_MAPPING,
                            "{}",
                            DUMMY_ETAG
                        )
                    }
                }
            )

            APLogger.debug(TAG, "Cached back compat layout $defaultLayout")
        }
    }

    /**
     * Gets the url of layout json file
     *
     * @param layoutId layout identifier; when empty, the tablet or default layout is used
     * @return url of the layout json file
     */
    fun getLayoutJsonUrl(layoutId: String?): String {
        // With no id, a tablet with tablet_cell_styles_url set gets "tablet_layout.json",
        // everything else gets "layout.json".
        val layoutFileName = if (layoutId.isNullOrEmpty()) {
            resolveTabletLayout() ?: DEFAULT_MOBILE_LAYOUT
        } else {
            layoutId
        }

        return APAppMetaData.buildUrl("layouts", "$layoutFileName.json")
    }

    /**
     * Loads cell styles for the given layout id and stores the result JSON in application cache.
     *
     * @param id layout identifier
     * @return JSON string one has loaded to application cache
     */
    fun loadCellStylesJson(id : String) : String {
        val url = APAppMetaData.buildCellStylesUrl(id)
        return LoaderCache.getDefault().fetch(url, CACHE_KEY_CELL_STYLES).component1()
    }

    /**
     * Loads layout for the given layout id and stores the result JSON in application cache.
     *
     * @param layoutId layout identifier
     * @return JSON string one has loaded to application cache
     */
    fun loadLayoutJson(layoutId: String? = null): String {
        val url = getLayoutJsonUrl(layoutId)
        return LoaderCache.getDefault().fetch(url, CACHE_KEY_LAYOUT).component1()
    }

    /**
     * Loads presets mapping for the given layout id and stores the result JSON in application cache.
     *
     * @param id layout identifier
     * @return JSON string one has loaded to application cache, or null when it could not be loaded
     */
    fun loadPresetsMappingJson(id: String): String? {
        val url = APAppMetaData.buildPresetsMappingUrl(id)
        return try {
            val result = LoaderCache.getDefault().fetch(url, CACHE_KEY_PRESETS_MAPPING).component1()
            APLogger.debug(TAG, "Presets mapping loaded")
            result
        } catch (e: APException.APConnectionException) {
            APLogger.debug(TAG, "Presets mapping file not found, skipping")
            null
        } catch (e: Exception) {
            APLogger.debug(TAG, "Presets mapping file failed to load, skipping")
            null
        }
    }

    /**
     * Initializes layout data load
     *
     * @param context application context
     */
    @JvmStatic
    fun initialize(context: Context) = DataLoader.initialize(context, LayoutLoader())

    private fun resolveTabletLayout(): String? {
        val isTablet = OSUtil.isTablet()
        if (!isTablet) {
            return null
        }

        // If tablet_cell_styles_url is not empty, we process tablet layout flow
        val tabletCellStylesUrl: CharSequence = AppData.getProperty("tablet_cell_styles_url", "")
        if (tabletCellStylesUrl.isEmpty()) {
            return null
        }

        return DEFAULT_TABLET_LAYOUT
    }

    private fun selectDefaultLayout(remoteConfig: JSONObject): SelectedLayout? {
        val generalSettings = remoteConfig.optJSONObject("general_settings")
        if (generalSettings == null) {
            APLogger.error(TAG, "general_settings key is not found in  the remote configuration, please update project in Zapp")
            return null
        }
        val isTv = OSUtil.isTv()
        // TV devices never take the tablet layout even when OSUtil.isTablet() is true; they fall
        // through to the mobile layout_id.
        if (!isTv && OSUtil.isTablet()) {
            val tabletLayoutId = generalSettings.optString("tablet_layout_id")
            // optString returns "" for a missing key, and a JSON null read as a string can come
            // back as the text "null", so both are rejected here; the mobile id is then tried
            // instead of failing.
            if (!tabletLayoutId.isNullOrEmpty() && tabletLayoutId != "null") {
                APLogger.debug(TAG, "Using tablet layout $tabletLayoutId")
                LocalStorage.set("default_layout_id", tabletLayoutId)
                // The tablet id is stored under rivers_configuration_id in the session but under
                // default_layout_id locally.
                SessionStorage.set("rivers_configuration_id", tabletLayoutId)
                return SelectedLayout(
                    id = tabletLayoutId,
                    isTablet = true,
                    hasPresetsMapping = generalSettings.has(LAYOUT_PRESET_MAPPING_TABLET_URL_KEY)
                )
            }
        }
        val mobileLayoutId = generalSettings.optString("layout_id")
        if (!mobileLayoutId.isNullOrEmpty() && mobileLayoutId != "null") {
            APLogger.debug(TAG, "Using mobile layout $mobileLayoutId")
            LocalStorage.set("default_layout_id", mobileLayoutId)
            SessionStorage.set("rivers_configuration_id", mobileLayoutId)
            return SelectedLayout(
                id = mobileLayoutId,
                isTablet = false,
                hasPresetsMapping = generalSettings.has(LAYOUT_PRESET_MAPPING_MOBILE_URL_KEY)
            )
        }
        APLogger.error(TAG, "Layout id is not found in the remote configuration, please update project in Zapp")
        return null
    }

    /**
     * Result of layout selection; hasPresetsMapping reflects whether the matching presets URL key
     * is present in general_settings.
     */
    data class SelectedLayout(
        val id: String,
        val isTablet: Boolean,
        val hasPresetsMapping: Boolean
    )

    /**
     * Every element is read with getJSONObject, so a non-object entry throws rather than being
     * skipped; an empty array gives false.
     */
    private fun JSONArray.any(predicate: (JSONObject) -> Boolean): Boolean {
        for (i in 0 until length()) {
            val value = getJSONObject(i)
            if (predicate(value)) return true
        }

        return false
    }

    /**
     * getJSONArray throws when "screens" or a screen's "ui_components" is missing.
     */
    fun hasSuperComponent(layout: JSONObject): Boolean = layout
        .getJSONArray("screens")
        .any { it.getJSONArray("ui_components").any { component -> component.optString("component_type") == "quick-brick-super-component" } }
}
