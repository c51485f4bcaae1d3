/*
 * Builds a new VolumeChangeEvent per call, the same event MutedEventFactory returns.
 */
package com.drabelix.player.exoplayer

import com.drabelix.player.base.Event
import com.drabelix.player.base.VolumeChangeEvent

internal object VolumeEventFactory : () -> Event {
    override operator fun invoke(): Event = VolumeChangeEvent()
}
