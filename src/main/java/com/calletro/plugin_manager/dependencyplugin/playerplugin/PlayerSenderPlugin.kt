/*
 * Marks a player as a sender whose dependency type, "PLAYER", pairs it with PlayerReceiverPlugin
 * receivers.
 */
package com.calletro.plugin_manager.dependencyplugin.playerplugin

import com.calletro.player_protocol.api.QBPlayerProtocol
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.SenderPlugin

interface PlayerSenderPlugin : SenderPlugin,QBPlayerProtocol {
    override val dependencyType: String
        get() = "PLAYER"
}
