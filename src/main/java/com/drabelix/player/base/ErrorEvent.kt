/*
 * Carries a PlayerException, and its default event name comes out as "error".
 */
package com.drabelix.player.base

data class ErrorEvent(
    val error: PlayerException
): Event()
