/*
 * Immutable start..end pair with value equality; NOTHING is the zero-length range at 0.
 */
package com.drabelix.player.base

class TimeRange constructor(val start: Double, val end: Double) {
    companion object {
        val NOTHING: TimeRange = TimeRange(0.0, 0.0)
    }
    override fun equals(other: Any?) = other is TimeRange && start == other.start && end == other.end
    val empty get() = start == end
    val nonEmpty get() = start < end
    /**
     * Hashes start only; ranges that are equal share start, so this agrees with equals.
     */
    override fun hashCode() = start.hashCode()

    override fun toString() = "$start..$end"
}
