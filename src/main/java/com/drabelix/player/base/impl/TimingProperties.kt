/*
 * Keeps the playback clock for VOD, live sliding-window and advertisement content by extrapolating
 * from the last reported position, the wall time it was reported and the playback rate. Each on*
 * method resets or updates the shared window fields, then calls synchronizeCurrentTime to
 * recompute currentTime and seekableRange. It then calls dispatchTimeUpdate to emit a throttled
 * TimeUpdateEvent and to start or stop the timer. While content plays or is live, the timer calls
 * onTimer about every MAXIMUM_DELAY milliseconds, so time advances between player reports.
 * Positions are milliseconds within the window, and for live streams currentTime adds
 * presentationStart.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.DurationChangeEvent
import com.drabelix.player.base.EndedEvent
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.TimeProvider
import com.drabelix.player.base.TimeRange
import com.drabelix.player.base.TimeUpdateEvent
import java.util.Date
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Computes the current time, duration etc. from a variety of player data and sends the appropriate
 * events to the given [events] listener.
 */
class TimingProperties(
    private val events: EventListener,
    private val timeProvider: TimeProvider
) {
    var currentTime = 0.0
        private set

    // Time at which currentTime was last synchronized.
    private var currentTimeSyncedAt = 0L

    var duration = 0.0
        private set

    var ended = false
        private set

    // Used to throttle time-update events.
    private var lastTimeUpdate = 0L

    var live = false
        private set

    // liveEdgeLatency is the latency used to derive liveEdge; it is not the same as liveLatency.
    private var liveEdge = 0L
    private var liveEdgeLatency = 0L
    var liveLatency = 0L
        private set

    /** Playback rate in terms of media time per wall time. */
    private var playbackRate = 0.0

    private var positionInWindow = 0L

    // Presentation time of the window start, in the stream's own time line.
    private var presentationStart = 0L

    /**
     * Wall time at which positionInWindow was reported; the time elapsed since then, scaled by
     * playbackRate, is added to positionInWindow.
     */
    private var positionSyncedAt = 0L
    var realTimeOffset: Double? = null
        private set

    // Indicates whether a timer is scheduled.
    private var scheduled = false

    private var serverTimeOffset = 0L
    private var windowDuration = 0L
    private var windowStartTime = 0L
    /**
     * Wall time of the last window reset; for live streams the window start and edge slide forward
     * by the time elapsed since then.
     */
    private var windowSyncedAt = 0L

    var seekableRange = TimeRange.NOTHING
        private set

    /**
     * The event is limited to one per MINIMUM_DELAY ms, but the timer check runs on every call.
     * The timer is cancelled once playback has ended or a non-live stream is paused. Otherwise it
     * is scheduled, and the scheduled flag prevents a second pending timer.
     */
    private fun dispatchTimeUpdate(now: Long) {
        if (now - lastTimeUpdate >= MINIMUM_DELAY) {
            lastTimeUpdate = now
            events.onEvent(TimeUpdateEvent())
        }

        if (ended || (!live && playbackRate == 0.0)) {
            if (scheduled) {
                scheduled = false
                timeProvider.cancel(timerRunnable)
            }
        } else {
            if (!scheduled) {
                scheduled = true
                timeProvider.delay(MAXIMUM_DELAY, timerRunnable)
            }
        }
    }

    private fun synchronizeCurrentTime(now: Long) {
        currentTimeSyncedAt = now

        // A rate of 0 freezes the position and a rate of 1 skips rounding: position 10000, synced
        // 400 ms ago at rate 1.5, gives 10600.
        val currentPosition = positionInWindow + when (playbackRate) {
            0.0 -> 0L
            1.0 -> now - positionSyncedAt
            else -> ((now - positionSyncedAt) * playbackRate).roundToLong()
        }

        if (live) {
            val timeSinceSync = currentTimeSyncedAt - windowSyncedAt

            // The whole window slides with wall time: presentationStart 1000, liveEdge 30000 and
            // 2000 ms since the window sync give a seekable range of 3000 to 33000.
            val latestPlayablePosition = presentationStart + liveEdge + timeSinceSync
            seekableRange = TimeRange((presentationStart + timeSinceSync).toDouble(),
                (latestPlayablePosition).toDouble())

            currentTime = (presentationStart + currentPosition).toDouble()
        } else {
            // During an advertisement the seekable range collapses to the current time, so
            // getCoercedPositionInWindow turns any target into the current position.
            if (advertisementMode == true) {
                currentTime = currentPosition.toDouble()
                seekableRange = TimeRange(currentTime, currentTime)
                return
            }
            seekableRange = TimeRange(0.0, windowDuration.toDouble())
            currentTime = currentPosition.toDouble()
        }
    }

    /**
     * The target is clamped to seekableRange as computed at the last synchronization, then
     * converted.
     */
    fun getCoercedPositionInWindow(targetTime: Double): Long {
        return getPositionInWindow(targetTime
            .coerceIn(seekableRange.start, seekableRange.end))
    }

    fun getPositionInWindow(targetTime: Double): Long {
        // toLong drops fractional milliseconds toward zero before presentationStart is subtracted.
        return targetTime.toLong() - presentationStart
    }

    fun getTimeAtPosition(positionInWindow: Long): Double {
        return (presentationStart + positionInWindow).toDouble()
    }

    fun getUTCTimestamp(targetTime: Double): Date? {
        // A Date is returned only for live streams with a known window start: windowStartTime T
        // and target presentationStart + 5000 give T + 5000 ms.
        return if (live && windowStartTime > 0L) {
            Date(windowStartTime + getPositionInWindow(targetTime))
        } else null
    }

    fun isAtLiveEdge(targetTime: Double): Boolean {
        if (!live)
            return false

        val latestPlayablePosition = seekableRange.end
        // The target counts as at the live edge within 500 ms on either side of the seekable end
        // from the last synchronization.
        return abs(targetTime - latestPlayablePosition) <= NEAR_LIVE_THRESHOLD
    }

    /**
     * Unlike onVod, this leaves liveLatency untouched. It sets advertisementMode, which pins the
     * seekable range to the current time and keeps onPlaying from marking the content ended.
     */
    fun onAdvertisement(duration: Long, position: Long) {
        val now = timeProvider.currentTimeMillis()

        this.windowStartTime = 0
        this.presentationStart = 0
        this.live = false
        this.realTimeOffset = null
        this.duration = duration.toDouble()
        this.windowDuration = duration
        this.liveEdge = 0
        this.liveEdgeLatency = 0
        this.serverTimeOffset = 0
        this.windowSyncedAt = now
        this.positionInWindow = position
        this.positionSyncedAt = now
        this.advertisementMode = true

        events.onEvent(DurationChangeEvent())

        synchronizeCurrentTime(now)
        dispatchTimeUpdate(now)
    }

    /**
     * The window start becomes now rather than 0, and ended keeps its value. A null
     * advertisementMode fails the == true check, so the method behaves as non-advertising, and
     * rate 0 on non-live content stops the timer.
     */
    fun onEmptied() {
        val now = timeProvider.currentTimeMillis()

        this.windowStartTime = now
        this.presentationStart = 0
        this.live = false
        this.realTimeOffset = null
        this.duration = 0.0
        this.windowDuration = 0
        this.liveEdge = 0
        this.liveEdgeLatency = 0
        this.serverTimeOffset = 0
        this.liveLatency = 0
        this.windowSyncedAt = now
        this.positionInWindow = 0
        this.positionSyncedAt = now
        this.playbackRate = 0.0
        this.advertisementMode = null

        synchronizeCurrentTime(now)
        dispatchTimeUpdate(now)
    }

    fun onEnded() {
        val now = timeProvider.currentTimeMillis()

        // The position jumps to the window end and freezes there.
        this.playbackRate = 0.0
        this.positionInWindow = this.windowDuration
        this.positionSyncedAt = now

        // EndedEvent fires only on the transition into ended, so repeated calls send just time
        // updates.
        val firePlaybackEnded = !this.ended
        this.ended = true

        synchronizeCurrentTime(now)
        dispatchTimeUpdate(now)

        if (firePlaybackEnded) {
            events.onEvent(EndedEvent())
        }
    }

    fun onPlaying(playbackRate: Double, positionInWindow: Long) {
        val now = timeProvider.currentTimeMillis()

        val firePlaybackRestarted = this.ended

        this.playbackRate = playbackRate
        this.positionInWindow = positionInWindow
        this.positionSyncedAt = now
        // Reaching the window end counts as ended only for non-live content with a positive
        // duration outside an advertisement. With windowDuration 60000, position 60000 ends VOD
        // but not a live window.
        this.ended = positionInWindow >= this.windowDuration &&
                (!live && windowDuration > 0 && advertisementMode != true)

        synchronizeCurrentTime(now)
        dispatchTimeUpdate(now)

        // EndedEvent fires only on a false-to-true change of ended, not when playback was already
        // ended.
        if (!firePlaybackRestarted && this.ended) {
            events.onEvent(EndedEvent())
        }
    }

    /**
     * A paused player is recorded as rate 0, which freezes extrapolation and, for non-live
     * content, stops the timer.
     */
    fun onPlaying(playing: Boolean, playbackRate: Double, positionInWindow: Long) =
        onPlaying(if (playing) playbackRate else 0.0, positionInWindow)

    fun onSlidingWindow(
        windowStartTime: Long,
        presentationStart: Long,
        duration: Long,
        liveEdge: Long,
        position: Long,
        serverTime: Long
    ) {
        val now = timeProvider.currentTimeMillis()

        // Update window data when the stream turns live or its start time changed.
        if (!this.live || this.presentationStart != presentationStart) {
            // A missing window start or presentation start falls back to serverTime minus
            // duration, treating the window as ending at the server time: 100000 and 30000 give
            // 70000.
            val newWindowStartTime = if (windowStartTime > 0L) windowStartTime else serverTime - duration
            val newPresentationStart = if (presentationStart >= 0L) presentationStart else serverTime - duration
            this.windowStartTime = newWindowStartTime
            this.presentationStart = newPresentationStart
            this.live = true
            // realTimeOffset is the difference between the window start time and the stream's
            // presentation start.
            this.realTimeOffset = (newWindowStartTime - newPresentationStart).toDouble()
            this.duration = 0.0
            this.windowDuration = duration
            this.windowSyncedAt = now

            if (windowStartTime <= 0L) {
                // Without a window start time there is no baseline for the latency.
                this.liveEdge = liveEdge
            } else {
                // The first sample sets the latency baseline.
                if (this.liveEdgeLatency == 0L) {
                    this.liveEdge = liveEdge
                    // serverTime 100000, windowStartTime 60000 and liveEdge 35000 give latency
                    // 5000. A later reset with serverTime 120000 and start 70000 then yields
                    // liveEdge 45000. Only onVod, onEmptied and onAdvertisement clear this
                    // baseline.
                    this.liveEdgeLatency = serverTime - windowStartTime - liveEdge
                } else {
                    // Once there is a baseline, keep the latency and re-compute the liveEdge for this new frame.
                    this.liveEdge = serverTime - windowStartTime - this.liveEdgeLatency
                }
            }
        }

        // These run on every report, even when the window data above was left unchanged.
        this.positionInWindow = position
        this.positionSyncedAt = now
        this.advertisementMode = false

        // Offset between the server time and the local time.
        this.serverTimeOffset = serverTime - now

        // Update the liveLatency property, measured from the window start if known.
        val currentLiveEdge = if (windowStartTime > 0L) serverTime - windowStartTime else duration
        // serverTime 100000, windowStartTime 60000 and position 36000 give a liveLatency of 4000;
        // without a window start, the window duration stands in for the edge.
        this.liveLatency = currentLiveEdge - position

        synchronizeCurrentTime(now)
        dispatchTimeUpdate(now)
    }

    fun onTimer() {
        val now = timeProvider.currentTimeMillis()

        // The flag is cleared first so that dispatchTimeUpdate schedules the next tick.
        scheduled = false

        synchronizeCurrentTime(now)
        dispatchTimeUpdate(now)
    }

    /**
     * All live, latency and advertisement fields are reset, so seekableRange becomes 0 to
     * duration; the duration change is announced before the time update.
     */
    fun onVod(duration: Long, position: Long) {
        val now = timeProvider.currentTimeMillis()

        this.windowStartTime = 0
        this.presentationStart = 0
        this.live = false
        this.realTimeOffset = null
        this.duration = duration.toDouble()
        this.windowDuration = duration
        this.liveEdge = 0
        this.serverTimeOffset = 0
        this.liveLatency = 0
        this.liveEdgeLatency = 0
        this.windowSyncedAt = now
        this.positionInWindow = position
        this.positionSyncedAt = now
        this.advertisementMode = false

        events.onEvent(DurationChangeEvent())

        synchronizeCurrentTime(now)
        dispatchTimeUpdate(now)
    }

    private val timerRunnable = Runnable { onTimer() }

    // True while an advertisement is playing; null after the player has been emptied.
    private var advertisementMode: Boolean? = false

    companion object {
        // Delay of the periodic time-update timer, in milliseconds.
        const val MAXIMUM_DELAY = 250L

        // Minimum interval between time-update events, in milliseconds.
        const val MINIMUM_DELAY = 15L

        // Maximum distance from the live edge, in milliseconds, still counted as being at the live edge.
        const val NEAR_LIVE_THRESHOLD = 500.0
    }
}
