/*
 * Keeps a single buffered span reported by onLoadedData and exposes it as a list of at most one
 * range, which is cached until the bounds change.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.TimeRange

internal class BufferedProperty {
    private var from: Double = 0.0
    private var to: Double = 0.0
    private var cached: List<TimeRange>? = null

    fun onLoadedData(from: Double, to: Double) {
        if (from != this.from || to != this.to) {
            this.from = from
            this.to = to
            cached = null
        }
    }

    val bufferedRanges
        get() = cached ?: when {
            // An empty or inverted span, such as the 0.0–0.0 left by onReset, yields no ranges.
            from >= to -> emptyList()
            else -> listOf(TimeRange(from, to))
        }.also {
            cached = it
        }

    fun onReset() {
        from = 0.0
        to = 0.0
        cached = emptyList()
    }
}
