/*
 * As a fun interface, it can be given as a lambda that takes the muted flag.
 */
package com.calletro.player_protocol.api

fun interface PlayerEventCompletionListener {
    fun onFinish(muted: Boolean)
}
