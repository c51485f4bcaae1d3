/*
 * Acts as the player observer that passes player lifecycle and progress events on to receiver
 * plugins. playerDidCreate registers the player's receivers before notifying them, and later
 * events reuse that list. playerDidDismiss notifies the receivers before removing the list, so a
 * player must be created first for any receiver to hear from it.
 */
package com.calletro.plugin_manager.dependencyplugin.playerplugin

import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.player_protocol.api.QBPlayerObserverProtocol
import com.calletro.plugin_manager.dependencyplugin.base.manager.DependencyPluginManager

object PlayerDependencyPluginManager : DependencyPluginManager(), QBPlayerObserverProtocol {

    /**
     * Calls p once for each registered receiver that is a PlayerReceiverPlugin; other receivers
     * and unregistered players are skipped without error.
     */
    private fun triggerDependentPlugins(
        plugin: PlayerSenderPlugin,
        p: (PlayerSenderPlugin, PlayerReceiverPlugin) -> Unit
    ) {
        getReceiverPlugins(plugin)
            ?.mapNotNull { it as? PlayerReceiverPlugin }
            ?.forEach {
                p.invoke(plugin, it)
            }
    }


    override fun playerDidCreate(player: PlayerSenderPlugin) {
        // This must run before the trigger, because the lookup in triggerDependentPlugins reads
        // the map that this call fills.
        initDependentPlugin(player)
        triggerDependentPlugins(player) { senderPlugin,receiverPlugin ->
            triggerPlayerDidCreate(senderPlugin,receiverPlugin)
        }
    }

    override fun playerDidDismiss(player: PlayerSenderPlugin) {
        triggerDependentPlugins(player) { senderPlugin,receiverPlugin ->
            triggerPlayerDidDismiss(senderPlugin,receiverPlugin)
        }
        // The entry is removed only after notifying, or the receivers would never see the dismiss.
        removeReceiverPlugins(player)
    }

    override fun playerDidFinishPlayItem(
        player: PlayerSenderPlugin,
        completion: PlayerEventCompletionListener
    ) {
        val receiverPlugins = getReceiverPlugins(player)
            ?.mapNotNull { it as? PlayerReceiverPlugin }
        // Every receiver gets the same completion listener, and answering it is left to them.
        receiverPlugins?.forEach { triggerPlayerDidFinishPlayItem(player,it, completion) }
        // Nobody to wait for, so the item counts as finished right away
        if (receiverPlugins.isNullOrEmpty()) {
            completion.onFinish(true)
        }
    }

    override fun playerProgressUpdate(player: PlayerSenderPlugin, currentTime: Long, duration: Long) {
        // currentTime and duration are passed to every receiver unchanged.
        triggerDependentPlugins(player) { senderPlugin,receiverPlugin ->
            receiverPlugin.playerProgressUpdate(senderPlugin,currentTime,duration)
        }
    }

    private fun triggerPlayerDidFinishPlayItem(
        plugin: PlayerSenderPlugin,
        plugin1: PlayerReceiverPlugin,
        listener: PlayerEventCompletionListener
    ) {
        plugin1.playerDidFinishPlayItem(plugin, listener)
    }

    internal fun triggerPlayerDidCreate(
        plugin: PlayerSenderPlugin,
        plugin1: PlayerReceiverPlugin
    ) {
        plugin1.playerDidCreate(plugin)

    }

    internal fun triggerPlayerDidDismiss(
        plugin: PlayerSenderPlugin,
        plugin1: PlayerReceiverPlugin
    ) {
        plugin1.playerDidDismiss(plugin)
    }

}
