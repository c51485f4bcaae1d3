package com.drabelix.player.base

/**
 * EventListener that removes itself from the player when closed
 *
 * This is normally created via the addEventListener extension on [PlayerBase]
 */
class EventListenerAutoCloseable<EventType: Event>(
    private val player: PlayerBase,
    private val eventName: String,
    private val listener: (EventType) -> Unit
): EventListener, AutoCloseable {
    override fun close() {
        // Must pass the same eventName used at registration, or the entry is not found.
        player.removeEventListener(eventName, this)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onEvent(event: Event) {
        // Unchecked cast; it holds only while the listener is registered under the name derived
        // from EventType.
        listener(event as EventType)
    }
}
