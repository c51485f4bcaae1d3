/*
 * Tracks a seek in progress with its start and target times, emitting one SeekingEvent per seek
 * and one SeekedEvent at its end.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.EventListener
import com.drabelix.player.base.SeekedEvent
import com.drabelix.player.base.SeekingEvent

class SeekingProperty(private val events: EventListener) {
    var originalTime: Double = 0.0
        private set
    var seekingTime: Double = 0.0
        private set
    var seeking: Boolean = false
        private set

    /**
     * A seek started mid-seek keeps the first origin, retargets, and emits no second SeekingEvent.
     */
    fun onSeekStarted(from: Double, to: Double) {
        val seeking = this.seeking
        this.seeking = true
        if (!seeking) {
            originalTime = from
        }
        seekingTime = to
        if (!seeking) {
            this.events.onEvent(SeekingEvent())
        }
    }

    fun onSeekFinished() {
        if (!seeking) {
            return
        }
        seeking = false
        events.onEvent(SeekedEvent())
    }

    /**
     * Reports the pre-seek time until the seek finishes.
     */
    fun resolveCurrentTime(currentTime: Double): Double {
        return if (seeking) originalTime else currentTime
    }
}
