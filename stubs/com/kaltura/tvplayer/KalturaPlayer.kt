/*
 * Stand-in for Kaltura's player SDK (tvplayer), a player engine that no registry serves: the
 * player's listeners, grouped by owner, which get the events posted to the player, its plug-in
 * configurations, and the OVP and OTT players' start with their partner and server, kept for the
 * players that they make.
 */
package com.kaltura.tvplayer

import android.content.Context

import com.kaltura.playkit.PKEvent
import com.kaltura.playkit.PKPluginConfigs

open class KalturaPlayer {
    enum class Type { ovp, ott, basic }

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

/** A partner's account on a Kaltura server, as the OVP or OTT player was started with it. */
class KalturaPartner(val partnerId: Int, val serverUrl: String)

open class KalturaOvpPlayer : KalturaPlayer() {
    companion object {
        var partner: KalturaPartner? = null

        @JvmStatic
        fun initialize(context: Context, partnerId: Int, serverUrl: String) {
            partner = KalturaPartner(partnerId, serverUrl)
        }
    }
}

open class KalturaOttPlayer : KalturaPlayer() {
    companion object {
        var partner: KalturaPartner? = null

        @JvmStatic
        fun initialize(context: Context, partnerId: Int, serverUrl: String) {
            partner = KalturaPartner(partnerId, serverUrl)
        }
    }
}
