/*
 * Stand-in for Kaltura's player SDK (playkit), a player engine that no registry serves: events and
 * their listeners, errors, and plug-in factories with their configurations.
 */
package com.kaltura.playkit

import android.content.Context

interface PKEvent {
    fun interface Listener<E : PKEvent> {
        fun onEvent(event: E)
    }
}

class PKError(val message: String?, val isFatal: Boolean)

open class PlayerEvent : PKEvent {
    class Error(val error: PKError) : PlayerEvent()

    companion object {
        @JvmField val error = Error::class.java
    }
}

interface PKPlugin {
    interface Factory {
        val name: String
    }
}

class PKPluginConfigs : Iterable<Map.Entry<String, Any>> {
    private val configs = LinkedHashMap<String, Any>()

    fun setPluginConfig(pluginName: String, config: Any) {
        configs[pluginName] = config
    }

    fun getPluginConfig(pluginName: String): Any? = configs[pluginName]

    override fun iterator() = configs.entries.iterator()
}

object PlayKitManager {
    private val factories = LinkedHashMap<String, PKPlugin.Factory>()

    @JvmStatic
    fun registerPlugins(context: Context, vararg pluginFactories: PKPlugin.Factory) {
        pluginFactories.forEach { factories[it.name] = it }
    }
}
