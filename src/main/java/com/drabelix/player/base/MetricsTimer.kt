/*
 * Stopwatch that adds up elapsed time over start/stop intervals, read through the injected
 * TimeProvider. Repeated start or stop calls are ignored, so only the first start of an interval
 * and its matching stop count.
 */
package com.drabelix.player.base

class MetricsTimer(
    private val timeProvider: TimeProvider,
    private val logger: Logger,
    private val name: String
) {
    /**
     * Setting true calls start() and false calls stop(), so assigning the current state does
     * nothing.
     */
    var running: Boolean
        get() = started
        set(value) {
            if (value) {
                start()
            } else {
                stop()
            }
        }
    /**
     * While running, the open interval is added live: accumulated 500, started at 1000 and now
     * 1300 gives 800.
     */
    val totalMilliseconds: Long
        get() = if (!started) {
            accumulatedTime
        } else {
            accumulatedTime + timeProvider.currentTimeMillis() - startedAt
        }
    private var started: Boolean = false
    private var accumulatedTime = 0L
    private var startedAt = 0L

    /**
     * Also drops a running interval without adding its time.
     */
    fun reset() {
        started = false
        startedAt = 0L
        accumulatedTime = 0L
    }

    fun start() {
        if (started) {
            return
        }
        started = true
        startedAt = timeProvider.currentTimeMillis()
    }

    fun stop() {
        if (!started) {
            return
        }
        started = false
        accumulatedTime += timeProvider.currentTimeMillis() - startedAt
    }
}
