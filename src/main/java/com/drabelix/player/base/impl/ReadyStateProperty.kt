/*
 * Setters ignore unchanged values; a paused change emits pause or play events, and a readyState
 * change compares old and new levels to emit an event for each threshold crossed. The metadata and
 * data events fire once per source and are rearmed only when the state drops to HAVE_NOTHING. All
 * comparisons rely on the declaration order of ReadyState.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.CanPlayEvent
import com.drabelix.player.base.CanPlayThroughEvent
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.LoadedDataEvent
import com.drabelix.player.base.LoadedMetadataEvent
import com.drabelix.player.base.PauseEvent
import com.drabelix.player.base.PlayEvent
import com.drabelix.player.base.PlayingEvent
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.WaitingEvent

/**
 * Tracks the ready state and paused flag and dispatches the matching media events on changes.
 */
class ReadyStateProperty(private val events: EventListener) {
    // has LoadedDataEvent been dispatched for the current source?
    private var hasLoadedCurrentData = false

    // has LoadedMetadataEvent been dispatched for the current source?
    private var hasLoadedMetadata = false

    /**
     * Unpausing emits PlayEvent, then WaitingEvent if at most HAVE_CURRENT_DATA is buffered,
     * otherwise PlayingEvent.
     */
    var paused: Boolean = true
        set(value) {
            if (field == value) {
                return
            }

            field = value
            if (value) {
                onPause()
            } else {
                onPlay()
            }
        }
    val playing: Boolean
        get() = readyState >= ReadyState.HAVE_FUTURE_DATA && !paused
    /**
     * While unpaused exactly one of playing and waiting is true; while paused both are false.
     */
    val waiting: Boolean
        get() = readyState <= ReadyState.HAVE_CURRENT_DATA && !paused
    val ready: Boolean
        get() = readyState == ReadyState.HAVE_ENOUGH_DATA

    /**
     * The original level is kept so onStateChanged can tell which thresholds were crossed.
     */
    var readyState: ReadyState = ReadyState.HAVE_NOTHING
        set(value) {
            if (field == value) {
                return
            }

            val original = field
            field = value
            onStateChanged(original, value, paused)
        }

    private fun onPause() {
        events.onEvent(PauseEvent())
    }

    private fun onPlay() {
        events.onEvent(PlayEvent())
        if (readyState <= ReadyState.HAVE_CURRENT_DATA) {
            events.onEvent(WaitingEvent())
        } else {
            events.onEvent(PlayingEvent())
        }
    }

    /**
     * Events go out in a fixed order. From HAVE_NOTHING straight to HAVE_ENOUGH_DATA while
     * unpaused, it emits LoadedMetadata, LoadedData, CanPlay, CanPlayThrough, then Playing.
     */
    private fun onStateChanged(original: ReadyState, value: ReadyState, paused: Boolean) {
        if (value == ReadyState.HAVE_NOTHING) {
            // Source has been cleared, reset state until additional information is available
            hasLoadedMetadata = false
            hasLoadedCurrentData = false
        }
        if (!hasLoadedMetadata && original < ReadyState.HAVE_METADATA && value >= ReadyState.HAVE_METADATA) {
            hasLoadedMetadata = true
            events.onEvent(LoadedMetadataEvent())
        }
        // Falling to HAVE_METADATA and climbing back does not repeat LoadedDataEvent, since only
        // HAVE_NOTHING clears the flag.
        if (!hasLoadedCurrentData && original < ReadyState.HAVE_CURRENT_DATA && value >= ReadyState.HAVE_CURRENT_DATA) {
            hasLoadedCurrentData = true
            events.onEvent(LoadedDataEvent())
        }
        // Unlike the two above, CanPlayEvent and CanPlayThroughEvent fire on every upward
        // crossing.
        if (original < ReadyState.HAVE_FUTURE_DATA && value >= ReadyState.HAVE_FUTURE_DATA) {
            events.onEvent(CanPlayEvent())
        }
        if (original != ReadyState.HAVE_ENOUGH_DATA && value == ReadyState.HAVE_ENOUGH_DATA) {
            events.onEvent(CanPlayThroughEvent())
        }

        if (original < ReadyState.HAVE_FUTURE_DATA && value >= ReadyState.HAVE_FUTURE_DATA && !paused) {
            events.onEvent(PlayingEvent())
        }
        // Falling below HAVE_FUTURE_DATA while unpaused signals waiting; drops while paused emit
        // nothing here.
        if (original > ReadyState.HAVE_CURRENT_DATA && value <= ReadyState.HAVE_CURRENT_DATA && !paused) {
            events.onEvent(WaitingEvent())
        }
    }
}
