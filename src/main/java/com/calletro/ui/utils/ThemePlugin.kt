/*
 * Reads colors from the "default_theme" plugin's configuration and parses them with
 * Colors.parseColor; a missing, blank or unparsable value yields null so callers keep their own
 * default.
 */
package com.calletro.ui.utils

import androidx.annotation.ColorInt
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.util.APLogger
import com.calletro.util.OSUtil

class ThemePlugin(private val plugin: Plugin) {
    @ColorInt
    fun getBackgroundColor(): Int? {
        // Tablets prefer the tablet key, falling back to the general key when it is missing or
        // unparsable.
        if (OSUtil.isTablet())
            getColor(TABLET_APP_BACKGROUND_COLOR)?.let { return it }
        return getColor(APP_BACKGROUND_COLOR)
    }

    @ColorInt
    fun getColor(key: String): Int? {
        val colorCode = plugin.configuration?.get(key)
        if (colorCode.isNullOrBlank()) return null
        try {
            Colors.parseColor(colorCode)?.let { return it }
        } catch (e: Exception) {
            APLogger.error(TAG, "Failed to parse background color $colorCode", e)
            return null
        }
        // Reached when parseColor caught its own error and returned null.
        APLogger.error(TAG, "Failed to parse background color $colorCode")
        return null
    }

    companion object {
        fun instance(): ThemePlugin? {
            // Null when no such plugin is registered.
            val plugin = PluginManager.getInstance().getPlugin("default_theme") ?: return null
            return ThemePlugin(plugin)
        }

        private const val TAG = "ThemePlugin"
        private const val APP_BACKGROUND_COLOR = "app_background_color"
        private const val TABLET_APP_BACKGROUND_COLOR = "tablet_app_background_color"
    }
}
