/*
 * Adapts the THEOplayer factory to the bridge configuration's license and reports its engine name,
 * plus the SDK version read from THEOplayerGlobal once at construction.
 */
package com.drabelix.tvbridge.global.utils

import com.theoplayer.android.api.THEOplayerGlobal
import com.drabelix.player.theoplayer.PlayerFactoryTheoPlayer
import com.drabelix.tvbridge.configuration.BridgeConfig

internal class PlayerFactoryTheoPlayerCustomized(private val config: BridgeConfig) :
    PlayerFactoryTheoPlayer(config.theoLicense),
    PlayerFactoryVersion {
    override val engineName: String = "THEOPlayer"
    override val engineVersion: String = THEOplayerGlobal.getVersion()
}
