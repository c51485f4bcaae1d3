/*
 * Handles a plugin scheme call by reading votingurl and disablerabbi from data, with defaults when
 * they are absent, and returns true.
 */
package com.calletro.voting.legacy

import android.content.Context

import com.calletro.plugin_manager.PluginSchemeI

class StartWebView: PluginSchemeI {
    override fun handlePluginScheme(context: Context, data: MutableMap<String, String>): Boolean {
        val votingUrl = data["votingurl"] ?: ""
        val disableRabbi = data["disablerabbi"] ?: "false"
        return true
    }
}
