/*
 * Lets player observers receive player events through the generic receiver API. The default
 * dependency type matches PlayerSenderPlugin's, so the two are paired, and legacy string events
 * are mapped onto the typed callbacks.
 */
package com.calletro.plugin_manager.dependencyplugin.playerplugin

import com.calletro.player_protocol.api.QBPlayerObserverProtocol
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.ReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.SenderPlugin

interface PlayerReceiverPlugin : ReceiverPlugin, QBPlayerObserverProtocol {

    override val dependencyType: String
        get() = "PLAYER"

    /**
     * Unknown event names and senders that are not PlayerSenderPlugin are ignored; progress values
     * are read from the sender when the event arrives.
     */
    @Deprecated("receiveEvent is deprecated")
    override fun receiveEvent(eventName: String, sender: SenderPlugin) {
        (sender as? PlayerSenderPlugin)?.let { playerSenderPlugin ->
            when (eventName) {
                "playerDidDismiss" -> playerDidDismiss(playerSenderPlugin)
                "playerDidCreate" -> playerDidCreate(playerSenderPlugin)
                "playerProgressUpdate" -> playerProgressUpdate(
                    playerSenderPlugin,
                    playerSenderPlugin.currentPlaybackTIme(),
                    playerSenderPlugin.duration()
                )
            }
        }
    }

}
