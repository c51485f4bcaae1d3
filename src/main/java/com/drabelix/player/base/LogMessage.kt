/*
 * Carries a level, source, version, text and optional throwable; toString leaves out the last two
 * and prints, for example, INFO core: ready.
 */
package com.drabelix.player.base

/**
 * One message on its way to the [PlayerLog] listeners.
 */
class LogMessage(
    val level: LogLevel,
    val source: String,
    val version: String,
    val message: String,
    val throwable: Throwable?
) {
    override fun toString() = "$level $source: $message"
}
