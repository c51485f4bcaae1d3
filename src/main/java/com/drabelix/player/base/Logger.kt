/*
 * A single method that takes a level, text and an optional throwable.
 */
package com.drabelix.player.base

interface Logger {
    fun log(level: LogLevel, message: String, t: Throwable?)
}
