/*
 * Chooses a player factory for a bridge configuration. It prefers THEOplayer when a THEO license
 * is set, then the NPAW variant when an NPAW account is set, then plain ExoPlayer. Each helper
 * returns null instead of failing when that engine's classes are missing at runtime, so
 * buildFactory falls through to the next choice and throws only when every attempt fails.
 */
package com.drabelix.tvbridge.global.utils

import com.drabelix.player.base.PlayerFactoryBase
import com.drabelix.tvbridge.configuration.BridgeConfig

object PlayerFactoryConfigured {

    private fun buildExoFactory(bridgeConfig : BridgeConfig ): PlayerFactoryBase? {
        return try {
            PlayerFactoryExoPlayerCustomized(bridgeConfig)
        } catch (e: NoClassDefFoundError) {
            null
        }
    }

    private fun buildNpawFactory(bridgeConfig : BridgeConfig ): PlayerFactoryBase? {
        return try {
            PlayerFactoryExoPlayerNpaw(bridgeConfig)
        } catch (e: NoClassDefFoundError) {
            null
        }
    }

    private fun buildTheoFactory(bridgeConfig : BridgeConfig ): PlayerFactoryBase? {
        return try {
            PlayerFactoryTheoPlayerCustomized(bridgeConfig)
        } catch (e: NoClassDefFoundError) {
            null
        }
    }

    fun buildFactory(bridgeConfig : BridgeConfig): PlayerFactoryBase {

        var factory: PlayerFactoryBase? = null

        if (bridgeConfig.theoLicense.isNotEmpty()) {
            factory = buildTheoFactory(bridgeConfig)
        }

        // The factory == null check keeps an already built THEO factory from being replaced.
        if (bridgeConfig.npawAccount.isNotEmpty() && factory == null) {
            factory = buildNpawFactory(bridgeConfig)
        }

        if (factory == null) {
            factory = buildExoFactory(bridgeConfig)
        }

        if (factory == null) {
            throw Exception("Cannot create player factory")
        }

        return factory
    }
}
