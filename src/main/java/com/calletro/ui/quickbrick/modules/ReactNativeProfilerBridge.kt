/*
 * Exposes the Profiler's counters and timers to JavaScript as a React Native native module. Each
 * method forwards directly to Profiler. JS numbers arrive as Double and are turned into Long by
 * truncation toward zero. The two batch methods take a nested map of group to name to number,
 * flatten it with toHashMap and apply one update per entry. Group values that are not maps are
 * skipped. The module keeps no state of its own.
 */
package com.calletro.ui.quickbrick.modules

import com.calletro.util.APLogger
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import profiler.Profiler

class ReactNativeProfilerBridge(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {

    companion object {
        private const val NAME = "ProfilerBridge"
        private const val TAG = "ProfilerBridge"
    }

    /**
     * JavaScript finds this module by the name returned here.
     */
    override fun getName(): String {
        return NAME
    }

    @ReactMethod
    fun increaseCounter(group: String, counter: String, byValue: Double) {
        // JS numbers arrive as Double; the counter counts whole steps.
        Profiler.increaseCounter(group, counter, byValue.toLong())
    }

    /**
     * A null group resets every counter; React Native registers one method per name.
     */
    @ReactMethod
    fun resetCounters(group: String?) {
        Profiler.resetCounters(group)
    }

    @ReactMethod
    fun updateCounter(group: String, counter: String, value: Double) {
        // toLong truncates, so 12.9 becomes 12 and -3.7 becomes -3; NaN becomes 0.
        Profiler.updateCounter(group, counter, value.toLong())
    }

    @ReactMethod
    fun updateCounters(groups: ReadableMap) {
        try {
            // Any exception, such as a non-numeric value failing the cast below, stops the rest of
            // the batch, while updates already applied stay in place.
            groups.toHashMap().forEach { entry ->
                val group: String = entry.key
                // The safe cast yields null for a group whose value is not a nested map, and that
                // group is skipped without logging.
                val counters: Map<String, Any?>? = entry.value as? Map<String, Any?>
                if (counters != null) {
                    counters.forEach { pair ->
                        val key: String = pair.key
                        // A null or non-numeric value makes this cast throw, and the catch below
                        // logs it.
                        val value: Long = (pair.value as Number).toLong()
                        Profiler.updateCounter(group, key, value)
                    }
                }
            }
        }
        catch (ex: Exception) {
            APLogger.error(TAG, "Failed to batch update counters", ex)
        }
    }

    @ReactMethod
    fun removeTimer(group: String, timer: String) {
        Profiler.removeTimer(group, timer)
    }

    /**
     * A null group resets every timer.
     */
    @ReactMethod
    fun resetTimers(group: String?) {
        Profiler.resetTimers(group)
    }

    @ReactMethod
    fun updateTimer(group: String, timer: String, value: Double) {
        // This uses the same truncation as updateCounter, so a 16.6 value is stored as 16.
        Profiler.updateTimer(group, timer, value.toLong())
    }

    @ReactMethod
    fun updateTimers(groups: ReadableMap) {
        try {
            groups.toHashMap().forEach { entry ->
                val group: String = entry.key
                // This mirrors updateCounters, applying each group's entries as timers.
                val timers: Map<String, Any?>? = entry.value as? Map<String, Any?>
                if (timers != null) {
                    timers.forEach { pair ->
                        val key: String = pair.key
                        val value: Long = (pair.value as Number).toLong()
                        Profiler.updateTimer(group, key, value)
                    }
                }
            }
        }
        catch (ex: Exception) {
            APLogger.error(TAG, "Failed to batch update timers", ex)
        }
    }

    @ReactMethod
    fun reset() {
        Profiler.reset()
    }

    @ReactMethod
    fun removeTimerGroup(group: String) {
        Profiler.removeTimerGroup(group)
    }
}
