package com.drabelix.player.base

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Globally accessible place for to route all the log messages.
 *
 * For convenience, wrap it with [LogSource] helper and use it as:
 * ```
 * val log = LogSource(TAG)
 * ```
 * You can access the same global log from any place in the code:
 * ```
 * log.info { "Info message" }
 * ```
 */
public object PlayerLog: LogListener {
	private val listeners = CopyOnWriteArraySet<Entry>()
	/**
	 * Cached highest level among listeners so isEnabled avoids scanning; null means none
	 * registered.
	 */
	private var maximumLevel: LogLevel? = null

	private class Entry(
		val level: LogLevel,
		val listener: LogListener
	) {
		var disabled: Boolean = false
	}

	public fun addListener(level: LogLevel, listener: LogListener) {
		listeners.add(Entry(level, listener))
		// Recomputed on every change so isEnabled stays consistent with the set.
		maximumLevel = listeners.maxOfOrNull { it.level }
	}

	public fun removeListener(level: LogLevel, listener: LogListener) {
		// Matches by level and listener identity; the same listener added at another level stays
		// registered.
		listeners.removeAll(listeners.filter { it.level == level && it.listener === listener })
		maximumLevel = listeners.maxOfOrNull { it.level }
	}

	/**
	 * Reports logging processor whether any listener with that level is present.
	 */
	public fun isEnabled(level: LogLevel): Boolean {
		val m = maximumLevel ?: return false
		return level <= m
	}

	override fun log(message: LogMessage) {
		listeners.forEach {
			// A listener gets messages whose level is at or below its own registered level.
			if (!it.disabled && message.level <= it.level) {
				it.listener.log(message)
			}
		}
	}
}
