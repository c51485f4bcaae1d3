/*
 * Builds the player init options for one partner id: autoplay on, the shared PlayerKaltura.KS, an
 * IMA ads plugin with a default config, fit or fill scaling, DASH as the preferred format, buffer
 * limits and audio-focus handling. KalturaMediaBuilder.configure later replaces the IMA config
 * when an item brings an ad tag or ad response.
 */
package com.calletro.kalturaplugin.config

import com.calletro.kalturaplugin.PlayerKaltura
import com.kaltura.playkit.PKMediaFormat
import com.kaltura.playkit.PKPluginConfigs
import com.kaltura.playkit.PKRequestConfig
import com.kaltura.playkit.player.PKAspectRatioResizeMode
import com.kaltura.playkit.plugins.ima.IMAConfig
import com.kaltura.playkit.plugins.ima.IMAPlugin
import com.kaltura.tvplayer.PlayerInitOptions
import com.kaltura.tvplayer.config.MediaEntryCacheConfig
import g.h.d.p.y

class KalturaInitOptionsBuilder {
    companion object {
        const val MIN_BUFFER_MS = 1000
        const val MAX_BUFFER_MS = 180000
        /**
         * 180000 - 30000 = 150000 ms, which is 150 seconds.
         */
        const val BACK_BUFFER_MS = MAX_BUFFER_MS - 30000
    }

    /**
     * true gives fit, and false gives fill.
     */
    private fun getResizeMode(useFit: Boolean): PKAspectRatioResizeMode {
        return if (useFit) {
            PKAspectRatioResizeMode.fit
        } else {
            PKAspectRatioResizeMode.fill
        }
    }

    fun build(partnerId: Int, useFit: Boolean): PlayerInitOptions {
        return PlayerInitOptions(partnerId).apply {
            autoPlay = true
            ks = PlayerKaltura.KS
            setPKRequestConfig(PKRequestConfig(true))
            mediaEntryCacheConfig = MediaEntryCacheConfig(true)
            pluginConfigs = PKPluginConfigs().apply {
                val factory = IMAPlugin.factory
                // A default IMAConfig with no ad tag is registered here.
                setPluginConfig(factory.name, IMAConfig())
            }
            aspectRatioResizeMode = getResizeMode(useFit)
            preferredMediaFormat = PKMediaFormat.dash
            loadControlBuffers = y().apply {
                c(MIN_BUFFER_MS)
                b(MAX_BUFFER_MS)
                a(BACK_BUFFER_MS)
            }
            handleAudioFocus = true
        }
    }
}
