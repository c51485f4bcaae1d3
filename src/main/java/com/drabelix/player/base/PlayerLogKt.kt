@file:JvmName("PlayerLogKt")

package com.drabelix.player.base

/**
 * Shared log source for this package, tagged with the library name and version string.
 */
public val logger: LogSource = LogSource("com.drabelix.player.base", "0.6.0-alpha.23")

/**
 * Creates a [LogListener] for the [block].
 */
@Suppress("FunctionName")  // in order to keep interfaces in the same form
public inline fun LogListener(crossinline block: (LogMessage) -> Unit): LogListener = object:
	LogListener {
	override fun log(message: LogMessage) {
		block(message)
	}
}
