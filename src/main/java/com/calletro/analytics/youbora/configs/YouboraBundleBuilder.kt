/*
 * Builds the Android Bundle of Youbora options that the player plugin reads. It always sets
 * account, user, app and device fields, and adds the streaming protocol and resource only when
 * they are given. Content fields come from mappingConfig. Each plugin configuration key there
 * holds a dot-separated path, which is looked up in playableData, and the string found is stored
 * under the mapped Youbora option key. Values that are missing or not strings are left out of the
 * bundle.
 */
package com.calletro.analytics.youbora.configs

import android.os.Bundle

import com.calletro.util.AppContext
import com.calletro.util.OSUtil

object YouboraBundleBuilder {
    // plugin config keys -> Youbora option keys
    private val mappingConfig: Map<String, String> = mapOf(
            "title" to "content.title",
            "content_id" to "content.id",
            "content_program" to "content.program",
            "content_channel" to "content.channel",
            "content_type" to "content.type",
            "content_genre" to "content.genre",
            "content_season" to "content.season",
            "content_episode_title" to "content.episodeTitle",
            "custom_dimension_1" to "content.customDimension.1",
            "custom_dimension_2" to "content.customDimension.2",
            "custom_dimension_3" to "content.customDimension.3",
            "custom_dimension_4" to "content.customDimension.4",
            "custom_dimension_5" to "content.customDimension.5",
            "custom_dimension_6" to "content.customDimension.6",
            "content_playback_type" to "content.playbackType",
            "is_live" to "content.isLive",
    )

    /**
     * Walks nested maps along the dotted path; e.g. "extensions.genre" reads
     * playableData["extensions"] as a map, then its "genre" entry. It returns null if any step is
     * not a map or the final value is not a String, so numbers and booleans are dropped.
     */
    private fun getStringValueFromEntry(
            path: String,
            map: Map<String, Any?>
    ): String? {
        val keys = path.split(".") // nested key path

        if (keys.size == 1) { // not nested key
            return map[path] as? String
        }

        var nestedMap: Map<String, Any?>? = map

        // Once a step yields null, the safe calls keep nestedMap null to the end instead of
        // throwing.
        for (i in 0 until keys.size - 1) { // skip last key
            nestedMap = nestedMap?.get(keys[i]) as? Map<String, Any?>?
        }

        val finalKey = keys.last()
        return nestedMap?.get(finalKey) as? String? // Get the nested value
    }

    private fun mapDataWithKey(
            bundle: Bundle,
            key: String,
            value: String?
    ) {
        // A null value writes nothing, so the option stays absent rather than being stored as
        // null.
        value?.let {
            // Only content.isLive is typed; toBoolean gives true just for "true" in any letter
            // case, and every other string gives false.
            if (key == "content.isLive")
                bundle.putBoolean(key, value.toBoolean())
            else
                bundle.putString(key, value)
        }
    }

    fun build(
            pluginConfigurations: Map<*, *>,
            playableData: Map<String, Any>? = null,
            accountCode: String? = null,
            username: String? = null,
            streamingProtocol: String? = null,
            resource: String? = null,
    ): Bundle {
        val bundle = Bundle()

        // Unlike protocol and resource below, these two are written even when null.
        bundle.putString("accountCode", accountCode)
        bundle.putString("username", username)
        bundle.putString("app.name", OSUtil.getApplicationName())
        // The version name is joined with the version code in brackets, e.g. "5.2.0" and 120 give
        // "5.2.0 (120)".
        bundle.putString("app.releaseVersion", OSUtil.getZappAppVersion() + " (${OSUtil.getAppVersionCode(AppContext.get())})")
        // The first true check wins, so Fire TV is tested before the general TV check and tablet
        // comes after both.
        bundle.putString("device.type",
                when {
                    OSUtil.isFireTv(AppContext.get()) -> "Fire TV"
                    OSUtil.isTv() -> "Android TV"
                    OSUtil.isTablet() -> "Android Tablet"
                    else -> "Android Mobile"
                }
        )

        if (!streamingProtocol.isNullOrEmpty()) {
            bundle.putString("content.streamingProtocol", streamingProtocol)
        }

        if (!resource.isNullOrEmpty()) {
            bundle.putString("content.resource", resource)
        }

        // Without playableData no content option is written, whatever the configuration maps.
        playableData?.let {
            mappingConfig.forEach { (pluginConfigKey, youboraConfigKey) ->
                val storeDataKey =
                        pluginConfigurations[pluginConfigKey] as? String // youbora key value from store

                // The path comes from the plugin configuration; if that entry is missing or not a
                // String, newValue is null and the option is skipped.
                val newValue =
                        storeDataKey?.let {
                            getStringValueFromEntry(
                                    it,
                                    playableData
                            )
                        } // value from playableData map

                mapDataWithKey(bundle, youboraConfigKey, newValue)
            }
        }

        return bundle
    }
}
