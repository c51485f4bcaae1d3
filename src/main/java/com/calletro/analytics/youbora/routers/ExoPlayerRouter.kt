/*
 * Connects Youbora to ExoPlayer by setting an Exoplayer2Adapter subclass as the plugin's adapter.
 * tryCreate builds the router only when the sender's player object is an ExoPlayer, and returns
 * null otherwise.
 */
package com.calletro.analytics.youbora.routers

import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.google.android.exoplayer2.ExoPlayer
import com.npaw.youbora.lib6.plugin.Plugin
import com.npaw.youbora.lib6.exoplayer2.Exoplayer2Adapter

class ExoPlayerRouter(player: ExoPlayer, youboraPlugin: Plugin)
    : BaseYouboraPlayerRouter(youboraPlugin) {
    var youboraPlugin: Plugin = youboraPlugin

    init {
        // Runs during construction, so the plugin's adapter is replaced as soon as the router
        // exists.
        youboraPlugin.adapter = CalletroExoplayer2Adapter(player)
    }

    class CalletroExoplayer2Adapter(player: ExoPlayer) : Exoplayer2Adapter(player) {
    }

    companion object {
        fun tryCreate(
                plugin: PlayerSenderPlugin,
                youboraPlugin: Plugin
        ): BaseYouboraPlayerRouter? {
            // A failed cast gives null instead of throwing, which leads to the null return.
            val player = plugin.playerObject as? ExoPlayer
            if (player != null) {
                return ExoPlayerRouter(player, youboraPlugin)
            }

            return null
        }
    }
}
