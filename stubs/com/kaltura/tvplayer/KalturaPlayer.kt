/*
 * Stand-in for Kaltura's player SDK (tvplayer), a player engine that no registry serves: the
 * player's listeners, grouped by owner, which get the events posted to the player, and its plug-in
 * configurations.
 */
package com.kaltura.tvplayer

import com.kaltura.playkit.PKEvent
import com.kaltura.playkit.PKPluginConfigs

open class KalturaPlayer {
    private class Registration(val groupId: Any, val type: Class<*>, val listener: PKEvent.Listener<PKEvent>)

    private val registrations = mutableListOf<Registration>()
    val pluginConfigs = PKPluginConfigs()

    @Suppress("UNCHECKED_CAST")
    fun <E : PKEvent> addListener(groupId: Any, type: Class<E>, listener: PKEvent.Listener<E>) {
        registrations.add(Registration(groupId, type, listener as PKEvent.Listener<PKEvent>))
    }

    fun removeListeners(groupId: Any) {
        registrations.removeAll { it.groupId == groupId }
    }

    fun post(event: PKEvent) {
        registrations.filter { it.type.isInstance(event) }.forEach { it.listener.onEvent(event) }
    }

    fun updatePluginConfig(pluginName: String, config: Any) {
        pluginConfigs.setPluginConfig(pluginName, config)
    }
}
