/*
 * Plug-ins that observe a player are told when it is created and dismissed, when each item
 * finishes, with a completion to call, and of its progress as current time and duration.
 */
package com.calletro.player_protocol.api

import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin

/**
 * A player's life as its dependent plug-ins see it.
 */
interface QBPlayerObserverProtocol {
    fun playerDidCreate(player: PlayerSenderPlugin)

    fun playerDidDismiss(player: PlayerSenderPlugin)

    fun playerDidFinishPlayItem(player: PlayerSenderPlugin, completion: PlayerEventCompletionListener)

    fun playerProgressUpdate(player: PlayerSenderPlugin, currentTime: Long, duration: Long)
}
