/*
 * Serves localized strings for a plugin from the "localizations" object in its configuration,
 * keyed by language and then by string key. Lookups try the current UI language, then the first
 * listed language, then the plugin's defaultLocalization, then the caller's default, and finally
 * an empty string.
 */
package com.calletro.util

import com.calletro.app.CustomApplication
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager

class LocalizationHelper(plugin: Plugin) : AppData.ILocalizationProvider {
    private val localizations: Map<String, Map<String, String>>
    private val firstLocalization: Map<String, String>
    private val defaultLocalization: Map<String, String>

    init {
        localizations = extractLocalizations(plugin)

        // Which language counts as first follows the JSON entry order; an absent or non-object
        // localizations entry leaves this empty.
        firstLocalization = localizations.entries.firstOrNull()?.value ?: mapOf()

        defaultLocalization = plugin.defaultLocalization
    }

    private fun getDefault(key: String, defaultValue: String?) = firstLocalization[key] ?: defaultLocalization[key] ?: defaultValue

    override fun get(key: String, defaultValue: String?)
        = localizations[CustomApplication.getUILanguage()]?.get(key) ?: getDefault(key, defaultValue) ?: ""

    companion object {
        private const val localizationsKey = "localizations"

        private fun extractLocalizations(plugin: Plugin) : Map<String, Map<String, String>> {
            val configuration = plugin.getConfiguration()

            val localizationsJson = configuration?.get(localizationsKey)

            // Each language value must be a JSON object of primitive values; otherwise
            // asJsonObject or asString throws and construction fails.
            return if (localizationsJson != null && !localizationsJson.isJsonNull && localizationsJson.isJsonObject) {
                mutableMapOf<String, Map<String, String>>().also { result ->

                    val localizations = localizationsJson.asJsonObject

                    localizations.entrySet().forEach {
                        val localeKey = it.key

                        result[localeKey] = mutableMapOf<String, String>().also { localizationValues ->
                            val values = it.value.asJsonObject

                            values.entrySet().forEach {
                                localizationValues[it.key] = it.value.asString
                            }
                        }
                    }
                }
            } else mapOf()
        }

        @JvmStatic
        fun fromPluginId(pluginID: String)
            = fromPlugin(PluginManager.getInstance().getPlugin(pluginID)
                ?: throw Exception("Plugin $pluginID does not exist"))

        @JvmStatic
        fun fromPlugin(plugin: Plugin) = LocalizationHelper(plugin)
    }
}
