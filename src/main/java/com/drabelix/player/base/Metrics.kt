/*
 * Read-only playback figures that an implementation reports; the companion's EMPTY returns zero
 * for all of them.
 */
package com.drabelix.player.base

/**
 * Playback figures: times in milliseconds, bandwidth in bits per second, buffer ahead in seconds.
 */
interface Metrics {
    val bandwidthEstimate: Long
    val liveLatency: Long
    val droppedFrames: Int
    val totalDownloadedBytes: Long
    val bufferAhead: Double
    val startupTime: Long
    val totalPausedTime: Long
    val totalPlayingTime: Long
    val totalSeekingTime: Long
    val totalWaitingTime: Long

    companion object {
        /**
         * One shared instance in which each figure is a constant zero of its property's type, for
         * example 0L for times and 0.0 for bufferAhead.
         */
        val EMPTY: Metrics = object : Metrics {
            override val bandwidthEstimate = 0L
            override val liveLatency = 0L
            override val droppedFrames = 0
            override val totalDownloadedBytes = 0L
            override val bufferAhead = 0.0
            override val startupTime = 0L
            override val totalPausedTime = 0L
            override val totalPlayingTime = 0L
            override val totalSeekingTime = 0L
            override val totalWaitingTime = 0L
        }
    }
}
