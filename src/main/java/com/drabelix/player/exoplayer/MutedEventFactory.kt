/*
 * Builds a new VolumeChangeEvent on each call, for reporting mute changes.
 */
package com.drabelix.player.exoplayer

import com.drabelix.player.base.Event
import com.drabelix.player.base.VolumeChangeEvent

object MutedEventFactory : () -> Event {
    override operator fun invoke(): Event = VolumeChangeEvent()
}
