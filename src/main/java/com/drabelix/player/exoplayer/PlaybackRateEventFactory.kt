/*
 * Builds a new RateChangeEvent each time it is invoked, as an event factory.
 */
package com.drabelix.player.exoplayer

import com.drabelix.player.base.Event
import com.drabelix.player.base.RateChangeEvent

internal object PlaybackRateEventFactory : () -> Event {
    override operator fun invoke(): Event = RateChangeEvent()
}
