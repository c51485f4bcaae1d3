/*
 * Every write runs through change, which updates the maps under the object's lock and then, if an
 * overlay is attached, posts a refresh to the main thread. snapshot copies the maps under the same
 * lock. Groups and names keep their insertion order, since both levels are LinkedHashMaps.
 */
package profiler

import android.os.Handler
import android.os.Looper
import com.calletro.ui.quickbrick.profiling.PerformanceOverlayView

/**
 * Counters and timers by group, from JS and from React Native's own performance counters; the
 * performance overlay shows them while it is attached.
 */
object Profiler {
    /**
     * A read-only copy handed out by snapshot; later changes do not touch its maps.
     */
    class State(val timers: Map<String, Map<String, Long>>, val counters: Map<String, Map<String, Long>>)

    private val timers = LinkedHashMap<String, MutableMap<String, Long>>()
    private val counters = LinkedHashMap<String, MutableMap<String, Long>>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var overlay: PerformanceOverlayView? = null

    fun increaseCounter(group: String, counter: String, byValue: Long) =
        change { counters.getOrPut(group) { LinkedHashMap() }.merge(counter, byValue, Long::plus) }

    fun updateCounter(group: String, counter: String, value: Long) = change { counters.getOrPut(group) { LinkedHashMap() }[counter] = value }

    /** Resets the counters of [group], or every counter when it is null. */
    fun resetCounters(group: String? = null) = change { if (group == null) counters.clear() else counters.remove(group) }

    fun updateTimer(group: String, timer: String, value: Long) = change { timers.getOrPut(group) { LinkedHashMap() }[timer] = value }

    fun removeTimer(group: String, timer: String) = change { timers[group]?.remove(timer) }

    /** Resets the timers of [group], or every timer when it is null. */
    fun resetTimers(group: String? = null) = change { if (group == null) timers.clear() else timers[group]?.clear() }

    fun removeTimerGroup(group: String) = change { timers.remove(group) }

    fun reset() = change {
        timers.clear()
        counters.clear()
    }

    fun setOverlay(view: PerformanceOverlayView?) {
        overlay = view
        // Refreshes at once when the overlay is attached; later refreshes come from change.
        view?.refresh()
    }

    /** Hands [block] a copy of the counters and timers, taken at once. */
    fun snapshot(block: (State) -> Unit) = block(synchronized(this) {
        State(timers.mapValues { LinkedHashMap(it.value) }, counters.mapValues { LinkedHashMap(it.value) })
    })

    private fun change(block: () -> Unit) {
        synchronized(this) { block() }
        // The refresh is posted after the lock has been released; with no overlay attached,
        // nothing is posted.
        overlay?.let { mainHandler.post { it.refresh() } }
    }
}
