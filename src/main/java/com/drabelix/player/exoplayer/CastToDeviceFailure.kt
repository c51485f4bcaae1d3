/*
 * Fills a PlayerException builder to report that casting to the given type is unsupported, with
 * error code F00.
 */
package com.drabelix.player.exoplayer

import com.drabelix.player.base.CastingType
import com.drabelix.player.base.PlayerException

internal class CastToDeviceFailure(private val type: CastingType, private val player: PlayerExoPlayer) : (PlayerException.Builder) -> Unit {
    override operator fun invoke(builder: PlayerException.Builder) {
        builder.code = "F00"
        builder.message = "Casting to $type not supported"
        // The source is read from the player each time this runs, not when the instance is
        // created.
        builder.source = this.player.loadedSource
        builder.engine = engineName
    }
}
