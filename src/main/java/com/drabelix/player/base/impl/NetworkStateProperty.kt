package com.drabelix.player.base.impl

import com.drabelix.player.base.EmptiedEvent
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.LoadStartEvent
import com.drabelix.player.base.NetworkState
import com.drabelix.player.base.ProgressEvent
import com.drabelix.player.base.StalledEvent
import com.drabelix.player.base.SuspendEvent
import com.drabelix.player.base.TimeProvider

/**
 * Tracks network state and emits progress, suspend, stalled and emptied events, with a timer that
 * runs only while loading.
 */
class NetworkStateProperty(private val events: EventListener, private val timeProvider: TimeProvider) {
    var networkState = NetworkState.NETWORK_EMPTY
        private set
    var stalled = false // resets when new bytes trigger a progress event
        private set
    val buffering: Boolean
        get() = networkState == NetworkState.NETWORK_LOADING

    private var lastByteReceivedTime: Long = 0
    private var lastProgressTime: Long = 0
    private var nextProgressTime: Long = 0

    private fun dispatchProgress(now: Long) {
        lastProgressTime = now
        nextProgressTime = now + PROGRESS_INTERVAL

        events.onEvent(ProgressEvent())

        // Restart the timer so that its next check happens a full
        // PROGRESS_INTERVAL after this progress event, avoiding two
        // progress events in a short time frame.
        rescheduleTimer()
    }

    private fun rescheduleTimer() {
        // All timer tasks can be executed later than requested.
        // We do not mind executing onBufferingTimer when state != NETWORK_LOADING,
        // but we care about the scheduling limitations.
        timeProvider.cancel(timerRunnable)

        if (networkState == NetworkState.NETWORK_LOADING) {
            // We run onBufferingTimer once to possibly dispatch a StalledEvent
            // or a pending progress event.
            timeProvider.delay(PROGRESS_INTERVAL, timerRunnable)
        }
    }

    fun onBytesLoaded() {
        val now = timeProvider.currentTimeMillis()
        lastByteReceivedTime = now

        // Progress events are only dispatched while loading.
        if (networkState != NetworkState.NETWORK_LOADING) {
            return
        }
        // Progress events are throttled to one per PROGRESS_INTERVAL
        if (now < nextProgressTime) {
            return
        }
        // Only a dispatched progress clears stalled, so throttled bytes leave it set until the
        // next interval.
        stalled = false
        dispatchProgress(now)
    }

    fun onBufferingSuspended() {
        if (networkState != NetworkState.NETWORK_LOADING) {
            return
        }
        networkState = NetworkState.NETWORK_IDLE
        events.onEvent(SuspendEvent())
        rescheduleTimer()
    }

    fun onBufferingResumed() {
        if (networkState == NetworkState.NETWORK_LOADING) {
            return
        }
        networkState = NetworkState.NETWORK_LOADING
        // Counts the resume as a byte arrival so the stall timeout starts from now rather than
        // from old data.
        lastByteReceivedTime = timeProvider.currentTimeMillis()
        // We simulate a transfer of 0 bytes, which will emit a progress event.
        // As we reschedule the timer, it will later check if we are stalling.
        dispatchProgress(lastByteReceivedTime)
    }

    fun onError() {
        if (networkState == NetworkState.NETWORK_EMPTY) {
            return
        }
        networkState = NetworkState.NETWORK_EMPTY
        events.onEvent(EmptiedEvent())
        rescheduleTimer()
    }

    fun onNoSourceFound() {
        if (networkState == NetworkState.NETWORK_NO_SOURCE) {
            return
        }
        networkState = NetworkState.NETWORK_NO_SOURCE
        rescheduleTimer()
    }

    /**
     * Unlike the other transitions this has no same-state guard, so LoadStartEvent fires on every
     * call, and the timer is not armed until a progress or resume.
     */
    fun onLoadStarted() {
        networkState = NetworkState.NETWORK_LOADING
        events.onEvent(LoadStartEvent())
    }

    fun onUnload() {
        if (networkState == NetworkState.NETWORK_EMPTY) {
            return
        }
        networkState = NetworkState.NETWORK_EMPTY
        events.onEvent(EmptiedEvent())
        rescheduleTimer()
    }

    fun onBufferingTimer() {
        if (networkState != NetworkState.NETWORK_LOADING) {
            // Ignore timer until we start loading again.
            return
        }

        val now = timeProvider.currentTimeMillis()
        // No bytes received within STALLED_TIMEOUT
        if (!stalled && lastByteReceivedTime <= now - STALLED_TIMEOUT) {
            stalled = true
            events.onEvent(StalledEvent())
        } else if (lastByteReceivedTime > lastProgressTime) {
            // Bytes arrived since the last progress event, which was throttled.
            dispatchProgress(now)
        } else {
            rescheduleTimer()
        }
    }

    /**
     * True only while loading, which is when an abort has something to stop.
     */
    fun wouldAbort(): Boolean {
        return networkState == NetworkState.NETWORK_LOADING
    }

    companion object {
        private const val STALLED_TIMEOUT = 3000L
        private const val PROGRESS_INTERVAL = 350L
    }

    /**
     * One shared instance so cancel in rescheduleTimer finds the task that delay posted.
     */
    private val timerRunnable = Runnable { onBufferingTimer() }
}
