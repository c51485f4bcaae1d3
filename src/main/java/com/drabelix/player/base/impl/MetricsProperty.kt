/*
 * Collects playback metrics: counters for bytes, dropped frames and latency, plus five timers. The
 * owner calls onLoad and onPlay, then feeds each PlayerState to updateTimers, which ends startup
 * and switches the other timers from the state's flags; onEmptied clears everything.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Logger
import com.drabelix.player.base.Metrics
import com.drabelix.player.base.MetricsSnapshot
import com.drabelix.player.base.MetricsTimer
import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.PreloadMode
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.TimeProvider

class MetricsProperty(timeProvider: TimeProvider, private val logger: Logger) : Metrics {
    override var liveLatency: Long = 0
    override var bandwidthEstimate: Long = 0

    override var droppedFrames: Int = 0

    override var totalDownloadedBytes: Long = 0
    override var bufferAhead: Double = 0.0

    override val startupTime: Long
        get() = startup.totalMilliseconds
    override val totalPlayingTime: Long
        get() = playing.totalMilliseconds
    override val totalPausedTime: Long
        get() = paused.totalMilliseconds
    override val totalWaitingTime: Long
        get() = waiting.totalMilliseconds
    override val totalSeekingTime: Long
        get() = seeking.totalMilliseconds

    val startup = MetricsTimer(timeProvider, logger, "startup")
    val paused = MetricsTimer(timeProvider, logger, "paused")
    val playing = MetricsTimer(timeProvider, logger, "playing")
    val seeking = MetricsTimer(timeProvider, logger, "seeking")
    val waiting = MetricsTimer(timeProvider, logger, "waiting")

    private var startOnPlay = true
    private var startedOnPlay = false

    /**
     * Sums the buffered time that runs on without a gap from the playhead, walking ranges in start
     * order and stopping at the first gap. With current 10 and ranges [0,12], [12,20], [25,30] it
     * adds 2 then 8 and breaks at 25, giving 10.
     */
    private fun calculateBufferAhead(playerState: PlayerState): Double {
        val ranges = playerState.bufferedRanges.sortedBy { it.start }.iterator()
        var current = playerState.currentTime
        var totalAhead = 0.0
        while (ranges.hasNext()) {
            val range = ranges.next()
            if (range.end < current) {
                continue
            }
            if (range.start > current) {
                break
            }
            totalAhead += range.end - current
            current = range.end
        }
        return totalAhead
    }

    fun onBytesLoaded(bytesTransferred: Long) {
        totalDownloadedBytes += bytesTransferred
    }

    fun onDroppedFrames(droppedFrames: Int) {
        this.droppedFrames += droppedFrames
    }

    fun onEmptied() {
        liveLatency = 0
        droppedFrames = 0
        totalDownloadedBytes = 0
        bufferAhead = 0.0
        // Keeps onPlay from starting the startup timer until the next onLoad decides again.
        startOnPlay = false

        startup.reset()
        paused.reset()
        playing.reset()
        seeking.reset()
        waiting.reset()
    }

    fun onLoad(preloadMode: PreloadMode) {
        val disabled = preloadMode == PreloadMode.NONE
        // With no preloading or metadata-only preloading, startup is timed from the first onPlay
        // instead of from load.
        startOnPlay = disabled || preloadMode == PreloadMode.METADATA
        startedOnPlay = false
        if (!startOnPlay) {
            startup.start()
        }
    }

    fun onPlay() {
        if (startOnPlay) {
            startOnPlay = false
            startedOnPlay = true
            startup.start()
        }
    }

    fun updateTimers(playerState: PlayerState) {
        // A startup begun by play ends once metadata is available; otherwise it ends only when
        // fully ready. The other timers are reset so time gathered before startup ends is dropped.
        if (startup.running && ((playerState.readyState >= ReadyState.HAVE_METADATA && startedOnPlay) || playerState.ready)) {
            startup.stop()
            paused.reset()
            playing.reset()
            seeking.reset()
            waiting.reset()
        }

        paused.running = playerState.paused && !startup.running
        playing.running = playerState.playing && !startup.running
        seeking.running = playerState.seeking && !startup.running
        // While startup runs no other timer counts, and waiting yields to seeking so a stall
        // during a seek is counted only once.
        waiting.running = playerState.waiting && !playerState.seeking && !startup.running

        bufferAhead = calculateBufferAhead(playerState)
    }

    /**
     * Builds a new MetricsSnapshot from this object on each read.
     */
    val metrics: Metrics
        get() = MetricsSnapshot(this)
}
