/*
 * A fun interface, so a lambda can receive each LogMessage.
 */
package com.drabelix.player.base

fun interface LogListener {
    fun log(message: LogMessage)
}
