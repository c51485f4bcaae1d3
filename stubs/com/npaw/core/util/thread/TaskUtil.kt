/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.core.util.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.FutureTask

object TaskUtil {
    /**
     * Runs [block] on the thread of [looper] and waits for its result; on that thread itself, or
     * without a looper, it runs at once.
     */
    fun <T> runSyncIn(looper: Looper?, block: () -> T): T {
        if (looper == null || looper == Looper.myLooper()) return block()
        val task = FutureTask(block)
        Handler(looper).post(task)
        return task.get()
    }
}
