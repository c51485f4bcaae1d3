/*
 * Checks that the state engine turns property callbacks into ordered, batched state events, and
 * that the metrics property derives startup, playing and buffer figures. Time moves only through
 * Clock, so every duration asserted is the exact difference of its now values.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.EventListener
import com.drabelix.player.base.PlayerStateBuilder
import com.drabelix.player.base.PlayerStateSnapshot
import com.drabelix.player.base.PreloadMode
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.StateEvent
import com.drabelix.player.base.TimeProvider
import com.drabelix.player.base.TimeRange
import com.drabelix.player.base.logger
import org.junit.Assert.assertEquals
import org.junit.Test

class StateEngineTest {
    /**
     * Clock time moves only when a test changes now, and delay and cancel drop their runnables, so
     * no scheduled callback ever fires in these tests.
     */
    private class Clock : TimeProvider {
        var now = 1_000L
        override fun currentTimeMillis() = now
        override fun delay(millis: Long, runnable: Runnable) {}
        override fun cancel(runnable: Runnable) {}
    }

    @Test
    fun engineCallbacksBecomeBatchedStateEvents() {
        val clock = Clock()
        // The builder's snapshot lambda reads these properties, while the properties need the
        // builder in their constructors, so they are lateinit and assigned right after the
        // builder.
        lateinit var ready: ReadyStateProperty
        lateinit var timing: TimingProperties
        val builder = ConsistentStateBuilder { state ->
            PlayerStateSnapshot(PlayerStateBuilder(state).apply {
                readyState = ready.readyState
                playing = ready.playing
                currentTime = timing.currentTime
                duration = timing.duration
            })
        }
        ready = ReadyStateProperty(builder)
        timing = TimingProperties(builder, clock)
        val batches = mutableListOf<List<String>>()
        builder.addEventListener(StateEvent.TYPE, EventListener { batches += (it as StateEvent).events.map { e -> e.eventName } })

        // Changes made between suspend and resume are collected, so the first batch holds every
        // event from onVod, the ready state and the unpause, in the asserted order.
        builder.suspend()
        timing.onVod(60_000, 0)
        ready.readyState = ReadyState.HAVE_ENOUGH_DATA
        ready.paused = false
        builder.resume()
        clock.now += 500
        // The clock has moved 500 ms, yet the asserted currentTime is exactly the reported 2000,
        // not a value advanced by the clock.
        timing.onPlaying(1.0, 2_000)

        assertEquals(listOf("durationchange", "timeupdate", "loadedmetadata", "loadeddata", "canplay", "canplaythrough", "play", "playing"), batches[0])
        assertEquals(ReadyState.HAVE_ENOUGH_DATA, builder.state.readyState)
        assertEquals(2_000.0, builder.state.currentTime, 0.0)
        assertEquals(60_000.0, builder.state.duration, 0.0)
        timing.onEnded()
        assertEquals("ended", batches.last().last())
    }

    @Test
    fun metricsTimePlaybackAndBuffer() {
        val clock = Clock()
        val metrics = MetricsProperty(clock, logger)
        val state = PlayerStateBuilder(null)
        // onLoad starts the startup timer at 1000; updateTimers at 1300 with a ready, playing
        // state ends it, giving startupTime 300, and starts the playing timer.
        metrics.onLoad(PreloadMode.AUTO)
        clock.now += 300
        state.readyState = ReadyState.HAVE_ENOUGH_DATA
        state.ready = true
        state.playing = true
        state.currentTime = 10.0
        state.bufferedRanges = listOf(TimeRange(5.0, 12.0), TimeRange(12.0, 20.0))
        // bufferAhead counts from currentTime 10 to the end of the buffered span; the ranges touch
        // at 12, so they form one span to 20, giving 10.
        metrics.updateTimers(state)
        clock.now += 1_000
        // The 1000 ms since updateTimers count as playing time without a second updateTimers call.
        metrics.onBytesLoaded(2048)
        assertEquals(listOf(300L, 1_000L, 2048L), listOf(metrics.startupTime, metrics.totalPlayingTime, metrics.totalDownloadedBytes))
        assertEquals(10.0, metrics.bufferAhead, 0.0)
    }
}
