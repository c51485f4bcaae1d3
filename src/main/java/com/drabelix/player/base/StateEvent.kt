package com.drabelix.player.base

/**
 * This event communicates state changes and sends a reference to [PlayerState] object
 */
class StateEvent(
    val state: PlayerState,
    val events: List<Event>
) : Event() {

    /**
     * Reports the same name as TYPE, so listeners can match on StateEvent.TYPE.
     */
    override val eventName: String get() = TYPE

    companion object {
        const val TYPE = "state"
    }
}
