/*
 * Wraps a lambda as an EventListener that forwards each event.
 */
@file:JvmName("EventListenerKt")

package com.drabelix.player.base

fun EventListener(block: (Event) -> Unit): EventListener = object: EventListener {
    override fun onEvent(event: Event) {
        block(event)
    }
}
