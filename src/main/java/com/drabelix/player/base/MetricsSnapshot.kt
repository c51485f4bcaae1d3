/*
 * Captures a Metrics instance's current values: each of the ten properties is read once from the
 * given source at construction and stored, so later reads return those stored values instead of
 * asking the source again.
 */
package com.drabelix.player.base

class MetricsSnapshot(
    original: Metrics
) : Metrics {
    override val bandwidthEstimate = original.bandwidthEstimate
    override val liveLatency = original.liveLatency
    override val droppedFrames = original.droppedFrames
    override val totalDownloadedBytes = original.totalDownloadedBytes
    override val bufferAhead = original.bufferAhead
    override val startupTime = original.startupTime
    override val totalPausedTime = original.totalPausedTime
    override val totalPlayingTime = original.totalPlayingTime
    override val totalSeekingTime = original.totalSeekingTime
    override val totalWaitingTime = original.totalWaitingTime
}
