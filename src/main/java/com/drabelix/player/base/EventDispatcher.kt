/*
 * Sends each event to the listeners registered for it, and is itself a listener, so one dispatcher
 * can feed another.
 */
package com.drabelix.player.base

import java.util.concurrent.CopyOnWriteArrayList

open class EventDispatcher: EventListener {
    private data class Entry(val eventName: String, val listener: EventListener)

    /**
     * Copy-on-write lets listeners be added or removed while a dispatch is iterating.
     */
    private val listeners = CopyOnWriteArrayList<Entry>()

    fun addEventListener(eventName: String, listener: EventListener) {
        listeners.add(Entry(eventName, listener))
    }

    fun dispatch(event: Event) {
        for (entry in listeners) {
            // Entries under Event.ALL receive every event, and the others receive only exact name
            // matches.
            if (entry.eventName != Event.ALL && entry.eventName != event.eventName) {
                continue
            }

            entry.listener.onEvent(event)
        }
    }

    override fun onEvent(event: Event) {
        dispatch(event)
    }

    fun removeEventListener(eventName: String, listener: EventListener) {
        listeners.remove(Entry(eventName, listener))
    }
}
