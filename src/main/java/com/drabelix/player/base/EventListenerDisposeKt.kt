@file:JvmName("EventListenerDisposeKt")

package com.drabelix.player.base

import kotlin.reflect.KClass

/**
 * Basic helper function to register events on a player and have an AutoClosable returned to be used to auto remove from the player
 *
 * The returned value must be used directly (either call close or add to disposer)
 */
inline fun <reified EventType: Event> PlayerBase.addEventListener(
    noinline listener: (EventType) -> Unit
): AutoCloseable {
    // Must match Event.eventName of the dispatched type; a subclass overriding eventName will not
    // reach this listener.
    val eventName = Event.makeEventName(EventType::class.java)
    val eventListener = EventListenerAutoCloseable(this, eventName, listener)
    addEventListener(eventName, eventListener)
    return eventListener
}

/**
 * Registers [listener] for the events of [type] and hands its removal to [dispose].
 */
fun <EventType: Event> PlayerBase.addEventListener(
    type: KClass<EventType>,
    dispose: EventListenerDispose,
    listener: (EventType) -> Unit
) {
    val eventName = Event.makeEventName(type.java)
    val eventListener = EventListenerAutoCloseable(this, eventName, listener)
    addEventListener(eventName, eventListener)
    dispose += eventListener
}

/**
 * The same as [addEventListener] with only a listener.
 */
inline fun <reified EventType: Event> PlayerBase.addEventListenerAutoClose(
    noinline listener: (EventType) -> Unit
): AutoCloseable = addEventListener(listener)
