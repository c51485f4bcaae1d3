/*
 * Stores one of two forms, with the unused one set to 0.
 */
package nl.telmelia.vaster.library.model

/**
 * A point in an ad, as a time in milliseconds or as a percentage of its duration.
 */
class Offset(val isPercent: Boolean, time: Long? = null, percent: Int? = null) {
    /**
     * The time in milliseconds; 0 for a percentage.
     */
    val offset: Long = time ?: 0

    /**
     * 0 for a time offset, so getOffsetByPercentage then gives 0; integer division truncates, so
     * 33% of 999 is 329.
     */
    val percent: Int = percent ?: 0

    /**
     * The time in milliseconds this percentage stands for: 25% of 20000 is 5000.
     */
    fun getOffsetByPercentage(durationMs: Long): Long = durationMs * percent / 100
}
