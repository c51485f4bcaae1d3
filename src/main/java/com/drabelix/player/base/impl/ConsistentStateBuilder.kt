/*
 * Keeps the player state and turns each incoming event into a state refresh followed by dispatch.
 * Between suspend and resume, events are queued. The outermost resume then refreshes the state
 * once and dispatches a single StateEvent carrying the whole batch before the individual events.
 * Every suspend needs a matching resume; nested suspends only flush when the count returns to
 * zero.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Event
import com.drabelix.player.base.EventDispatcher
import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.PlayerStateBuilder
import com.drabelix.player.base.PlayerStateSnapshot
import com.drabelix.player.base.StateEvent

internal class ConsistentStateBuilder(private val modifyState: (PlayerState) -> PlayerState) : EventDispatcher() {
    private var suspended = 0
    private val builder = PlayerStateBuilder(null)
    private var pendingEvents = ArrayList<Event>()

    private var _state: PlayerState = PlayerStateSnapshot(builder)
    val state get() = _state

    override fun onEvent(event: Event) {
        if (suspended > 0) {
            pendingEvents.add(event)
        }
        else {
            // The state is recomputed before dispatch so that listeners of both the StateEvent and
            // the raw event read the updated state.
            _state = modifyState(_state)
            dispatch(StateEvent(_state, listOf(event)))
            dispatch(event)
        }
    }

    fun resume() {
        suspended--
        if (suspended > 0) {
            return
        }
        val events = pendingEvents
        // A resume with nothing queued leaves the state untouched and dispatches nothing.
        if (events.isEmpty()) {
            return
        }
        // The batch gets a fresh list before dispatch, so the dispatched list is no longer the one
        // that collects queued events.
        pendingEvents = ArrayList()
        _state = modifyState(_state)
        dispatch(StateEvent(_state, events))
        for (event in events) {
            dispatch(event)
        }
    }

    fun suspend() {
        suspended++
    }
}
