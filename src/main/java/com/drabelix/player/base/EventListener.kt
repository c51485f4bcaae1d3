/*
 * A single-method callback for dispatched events, so lambdas convert to it directly.
 */
package com.drabelix.player.base

fun interface EventListener {
    fun onEvent(event: Event)
}
