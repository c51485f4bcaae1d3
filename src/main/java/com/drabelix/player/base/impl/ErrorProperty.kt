/*
 * Remembers the last player error and reports it. Abort and error both store the exception but
 * raise different events, and onReset clears it without raising any.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.AbortEvent
import com.drabelix.player.base.ErrorEvent
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.PlayerException

internal class ErrorProperty(private val events: EventListener) {
    var error: PlayerException? = null
        private set

    fun onAborted(exception: PlayerException) {
        error = exception
        events.onEvent(AbortEvent())
    }

    fun onError(exception: PlayerException) {
        // Stored before the event fires, so listeners that read error see this exception.
        error = exception
        events.onEvent(ErrorEvent(exception))
    }

    fun onReset() {
        error = null
    }
}
