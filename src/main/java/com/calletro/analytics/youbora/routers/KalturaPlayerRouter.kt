/*
 * Builds a Youbora router only when the plugin's player object is a KalturaPlayer, returning null
 * for any other player type without touching either object. Before the router is returned, two
 * listeners are attached: one logs the event name of each sent Youbora report, and the other stops
 * Youbora on fatal player errors.
 */
package com.calletro.analytics.youbora.routers

import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.util.APLogger
import com.kaltura.playkit.PlayerEvent
import com.kaltura.playkit.plugins.youbora.YouboraEvent
import com.kaltura.tvplayer.KalturaPlayer
import com.npaw.youbora.lib6.plugin.Plugin

class KalturaPlayerRouter(player: KalturaPlayer, var youboraPlugin: Plugin) : BaseYouboraPlayerRouter(youboraPlugin) {

    companion object {
        fun tryCreate(playerPlugin: PlayerSenderPlugin, youboraPlugin: Plugin): BaseYouboraPlayerRouter? {
            val player = playerPlugin.playerObject as? KalturaPlayer
                    ?: return null

            subscribeToYouboraReportEvent(player, youboraPlugin)

            return KalturaPlayerRouter(player, youboraPlugin)
        }

        /**
         * The companion object itself is passed as the listener owner, so every router created
         * here shares that owner.
         */
        private fun subscribeToYouboraReportEvent(player: KalturaPlayer, youboraPlugin: Plugin) {
            player.addListener(
                this,
                YouboraEvent.reportSent
            ) { event ->
                APLogger.info(
                    "YouboraKalturaBuilder",
                    "Youbora report sent. Reported event name: " + event.reportedEventName
                )
            }
            player.addListener(
                this,
                PlayerEvent.error,
                { event ->
                    if (event.error.isFatal) {
                        // Non-fatal errors are ignored; only a fatal error calls fireStop on the
                        // Youbora plugin.
                        youboraPlugin.fireStop()
                    }
                })
        }
    }
}
