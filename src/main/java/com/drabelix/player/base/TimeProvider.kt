/*
 * Abstracts clock reads and delayed, cancellable callbacks behind one interface.
 */
package com.drabelix.player.base

/**
 * Handle timing
 */
interface TimeProvider {
    fun currentTimeMillis(): Long
    fun delay(millis: Long, runnable: Runnable)
    fun cancel(runnable: Runnable)
}
