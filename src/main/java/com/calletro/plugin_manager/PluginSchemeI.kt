/*
 * Receives the link data as a mutable string map, together with a context to act from.
 */
package com.calletro.plugin_manager

import android.content.Context

/** A plug-in that handles the links of its URL scheme; true when it handled the data. */
interface PluginSchemeI {
    fun handlePluginScheme(context: Context, data: MutableMap<String, String>): Boolean
}
