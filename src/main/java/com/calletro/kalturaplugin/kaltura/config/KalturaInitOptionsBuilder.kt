/*
 * Assembles the Kaltura player's start-up options and refreshes its plugin configuration for each
 * item. build sets autoplay, the session KS, DASH as preferred format, buffer sizes and a default
 * IMA plugin entry, then passes the plugin configs through YouboraHelper; the dock flag only
 * chooses the resize mode.
 */
package com.calletro.kalturaplugin.kaltura.config

import com.calletro.kalturaplugin.kaltura.PlayerKaltura
import com.calletro.kalturaplugin.youbora.YouboraHelper
import com.kaltura.playkit.PKMediaFormat
import com.kaltura.playkit.PKPluginConfigs
import com.kaltura.playkit.PKRequestConfig
import com.kaltura.playkit.player.PKAspectRatioResizeMode
import com.kaltura.playkit.plugins.ima.IMAConfig
import com.kaltura.playkit.plugins.ima.IMAPlugin
import com.kaltura.tvplayer.KalturaPlayer
import com.kaltura.tvplayer.PlayerInitOptions
import com.kaltura.tvplayer.config.MediaEntryCacheConfig
import com.kaltura.playkit.player.LoadControlBuffers

class KalturaInitOptionsBuilder {

    companion object {
        const val MIN_BUFFER_MS = 1000
        const val MAX_BUFFER_MS = 180000
        /**
         * 180000 − 30000 = 150000 ms, so the back buffer is 150 s against a 180 s maximum player
         * buffer.
         */
        const val BACK_BUFFER_MS = MAX_BUFFER_MS - 30000
    }

    private fun getResizeMode(isDock: Boolean): PKAspectRatioResizeMode {
        return if (isDock) {
            PKAspectRatioResizeMode.fit
        } else {
            PKAspectRatioResizeMode.fill
        }
    }

    fun build(partnerId: Int, isDock: Boolean): PlayerInitOptions {

        return PlayerInitOptions(partnerId).apply {
            setAutoPlay(true)
            ks = PlayerKaltura.KS

            setPKRequestConfig(PKRequestConfig(true))
            mediaEntryCacheConfig = MediaEntryCacheConfig(true)


            val pluginConfig = PKPluginConfigs()
            // A default IMAConfig is registered here; per-item ad settings are applied later by
            // KalturaMediaBuilder.configure through updatePluginConfig.
            pluginConfig.setPluginConfig(IMAPlugin.factory.name, IMAConfig())

            setPluginConfigs(YouboraHelper.optAddYouboraBundle(pluginConfig))
            setAspectRatioResizeMode(getResizeMode(isDock))
            setPreferredMediaFormat(PKMediaFormat.dash)

            // min buffer, max buffer, back buffer
            val loadControlBuffers = LoadControlBuffers()
                .setMinPlayerBufferMs(MIN_BUFFER_MS)
                .setMaxPlayerBufferMs(MAX_BUFFER_MS)
                .setBackBufferDurationMs(BACK_BUFFER_MS)

            setLoadControlBuffers(loadControlBuffers)

            handleAudioFocus = false
            forceSinglePlayerEngine(false)

        }
    }

    fun updateConfig(player: KalturaPlayer?, playableData: Map<String, Any>) {
        val pluginConfig = PKPluginConfigs()
        pluginConfig.setPluginConfig(IMAPlugin.factory.name, IMAConfig())

        // A fresh plugin config with a default IMA entry is built on each call and handed, with
        // the possibly null player, to YouboraHelper.
        YouboraHelper.optUpdateYouboraBundle(player, pluginConfig, playableData)
    }
}
