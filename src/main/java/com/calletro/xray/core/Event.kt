package com.calletro.xray.core

/**
 * Represents a log event in the X-Ray system.
 *
 * @property category The category of the log event.
 * @property subsystem The subsystem where the event occurred.
 * @property timestamp The time the event occurred.
 * @property level The severity level of the event.
 * @property message The message describing the event.
 * @property data Optional structured data associated with the event.
 * @property context Optional contextual information.
 * @property exception Optional throwable associated with the event.
 */
data class Event(
    val category: String,
    val subsystem: String,
    val timestamp: Long,
    val level: Int,
    val message: String,
    val data: Map<String, Any>?,
    val context: Map<String, Any>?,
    val exception: Throwable?
)
