/*
 * Buffer and live-delay settings created through a Builder, whose defaults are 10000, 30000 and
 * 5000 for the backward, ahead and restart buffers and NaN for the live delay. buildUpon copies an
 * instance into a fresh Builder so that a changed copy can be built. Both classes are open, so
 * subclasses can take part in the copy through applyFrom and build.
 */
package com.drabelix.player.base

open class PerformanceTweaks(builder: Builder) {
    /**
     * Values are copied from the builder once, so later changes to that builder do not reach this
     * instance.
     */
    val liveDelay = builder.liveDelay
    val backwardBuffer = builder.backwardBuffer
    val aheadBuffer = builder.aheadBuffer
    val restartBuffer = builder.restartBuffer

    open fun buildUpon() = Builder().apply { applyFrom(this@PerformanceTweaks) }

    /**
     * Value equality; an unset (NaN) live delay equals another unset one.
     */
    override fun equals(other: Any?) =
        other is PerformanceTweaks
                && liveDelay.equals(other.liveDelay)
                && backwardBuffer == other.backwardBuffer
                && aheadBuffer == other.aheadBuffer
                && restartBuffer == other.restartBuffer

    /**
     * Hashes only aheadBuffer, which equal instances always share, so it stays consistent with
     * equals.
     */
    override fun hashCode() = aheadBuffer.hashCode()

    open class Builder {
        // NaN means no live delay is set.
        var liveDelay: Double = Double.NaN
        var backwardBuffer: Double = 10.0 * 1000.0
        var aheadBuffer: Double = 30.0 * 1000.0
        var restartBuffer: Double = 5.0 * 1000.0

        open fun applyFrom(source: PerformanceTweaks) {
            liveDelay = source.liveDelay
            backwardBuffer = source.backwardBuffer
            aheadBuffer = source.aheadBuffer
            restartBuffer = source.restartBuffer
        }

        open fun build() = PerformanceTweaks(this)
    }

    companion object {
        /**
         * Instance holding the Builder defaults.
         */
        val DEFAULT = Builder().build()
    }
}
