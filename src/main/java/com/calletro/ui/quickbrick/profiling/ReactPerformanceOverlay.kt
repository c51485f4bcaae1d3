/*
 * Extends React Native's FPS view and also listens to the bridge's busy and idle transitions. It
 * times each busy stretch and pulls UIManager performance counters into Profiler. While attached,
 * it registers as a bridge idle listener and asks the UIManager to profile the next batch. Each
 * idle transition records the busy duration under the "ReactNative" group, warns when it exceeds
 * 250 ms, forwards the selected counters and rearms profiling. Detaching removes that timer group
 * and the listener.
 */
package com.calletro.ui.quickbrick.profiling

import android.annotation.SuppressLint
import android.util.Log
import android.widget.Toast
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener
import com.facebook.react.bridge.ReactContext
import com.facebook.react.devsupport.FpsView
import com.facebook.react.uimanager.UIManagerModule
import profiler.Profiler

@SuppressLint("ViewConstructor")
class ReactPerformanceOverlay private constructor(private val reactContext: ReactContext) : FpsView(reactContext), NotThreadSafeBridgeIdleDebugListener {
    companion object {
        private const val Group = "ReactNative"
        private const val BusyTimeTimer = "Busy time"

        private const val TAG = "TransitionTimer"
        /**
         * Only these keys reach parseCounters, so the results are CreateView and UpdateProps
         * counters and a Layout timer.
         */
        private val RNCounters = setOf("LayoutTime", "CreateViewCount", "UpdatePropsCount")

        @JvmStatic
        fun create(reactContext: ReactContext) = ReactPerformanceOverlay(reactContext)
    }

    /**
     * This is looked up on every access and may be null, so each use is null-safe.
     */
    private val uiManager: UIManagerModule? get() = reactContext.getNativeModule(UIManagerModule::class.java)

    private var enterTime: Long = 0
    /**
     * Keys ending in Count are added to counters with the suffix stripped, so CreateViewCount adds
     * to CreateView. Keys ending in Time become timers, so LayoutTime becomes Layout, unless the
     * stripped name ends in Start or End. Any other key is ignored.
     */
    private fun parseCounters(counters: Map<String, Long>) {
        counters.forEach { entry ->
            if (entry.key.endsWith("Count")) {
                val counterName = entry.key.removeSuffix("Count")
                Profiler.increaseCounter("RN Performance Counters", counterName, entry.value)
            }
            else if (entry.key.endsWith("Time")) {
                val timerName = entry.key.removeSuffix("Time")
                if (timerName.endsWith("Start") || timerName.endsWith("End")) {
                    // ignore
                }
                else {
                    Profiler.updateTimer("RN Performance Timers", timerName, entry.value)
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        uiManager?.profileNextBatch()

        reactContext.catalystInstance.addBridgeIdleDebugListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Only the "ReactNative" group is removed; the "RN Performance" groups filled by
        // parseCounters stay.
        Profiler.removeTimerGroup(Group)

        reactContext.catalystInstance.removeBridgeIdleDebugListener(this)
    }

    override fun onTransitionToBridgeIdle() {
        // Before the first busy transition enterTime is 0, so early idle transitions record
        // nothing.
        if (0.toLong() == this.enterTime) {
            return
        }

        // Dividing the nanosecond difference by 1,000,000 gives whole milliseconds; for example,
        // 300,500,000 ns becomes 300 ms, which passes the 250 ms threshold below.
        val idleTimeElapsed = (System.nanoTime() - this.enterTime) / 1_000_000
        Profiler.updateTimer(Group, BusyTimeTimer, idleTimeElapsed)

        if (idleTimeElapsed > 250) {
            val text = "Bridge was busy for $idleTimeElapsed ms"
            Log.w(TAG, text)
            Toast.makeText(reactContext, text, Toast.LENGTH_SHORT).show()
        }

        // Profiling has to be requested again after each idle transition so that counters are
        // collected for the next batch as well.
        uiManager?.let {
            parseCounters(it.performanceCounters.filterKeys { key -> RNCounters.contains(key) })
            it.profileNextBatch()
        }
    }

    override fun onTransitionToBridgeBusy() {
        this.enterTime = System.nanoTime()
    }

    override fun onBridgeDestroyed() {}
}
