/*
 * Stand-in for the Youbora lib6 SDK (NPAW), an analytics service that no registry serves: the
 * plugin of one view keeps its options, activity and adapter, and logs each request it would send
 * (service, options and params) at NOTICE level instead of sending it.
 */
package com.npaw.youbora.lib6.plugin

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.npaw.youbora.lib6.YouboraLog
import com.npaw.youbora.lib6.adapter.PlayerAdapter

class Options(val bundle: Bundle) {
    var isEnabled = true
}

class Plugin(val options: Options, context: Context) {
    var activity: Activity? = null

    var adapter: PlayerAdapter<*>? = null
        set(value) {
            field?.plugin = null
            field = value
            value?.plugin = this
        }

    val infinity: Infinity? = Infinity()

    inner class Infinity {
        fun begin(screenName: String) = send("/infinity/session/start", mapOf("page" to screenName))
    }

    fun removeAdapter() {
        adapter?.run { fireStop(); dispose() }
        adapter = null
    }

    fun enable() {
        options.isEnabled = true
    }

    fun disable() {
        options.isEnabled = false
    }

    fun fireStop() {
        adapter?.fireStop()
    }

    fun send(service: String, params: Map<String, Any?>) {
        if (options.isEnabled) {
            val fields = options.bundle.keySet().associateWith { options.bundle.get(it) } + params
            YouboraLog.notice("$service ${fields.filterValues { it != null }.toSortedMap()}")
        }
    }
}
