/*
 * Implements TimeProvider with the system clock and a Handler on the main looper, so delayed
 * runnables run on the main thread and cancel removes ones still pending.
 */
package com.drabelix.player.base

import android.os.Handler
import android.os.Looper

class TimeProviderAndroid : TimeProvider {
    private val handler = Handler(Looper.getMainLooper())

    override fun cancel(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    override fun currentTimeMillis() = System.currentTimeMillis()

    override fun delay(millis: Long, runnable: Runnable) {
        handler.postDelayed(runnable, millis)
    }
}
