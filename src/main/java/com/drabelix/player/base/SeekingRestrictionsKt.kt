/*
 * Adds builder-block shortcuts for SeekingRestrictions and turns a restriction into a concrete
 * seek target or a seekable range. The overloads that take SeekingRestrictions pick one
 * restriction from the ad state and then delegate to the single-restriction forms, so targets and
 * ranges follow the same case order.
 */
@file:JvmName("SeekingRestrictionsKt")

package com.drabelix.player.base

import kotlin.math.min

inline fun SeekingRestrictions(block: SeekingRestrictions.Builder.() -> Unit) =
    SeekingRestrictions.Builder().apply(block).build()

inline fun SeekingRestrictions.buildUpon(block: SeekingRestrictions.Builder.() -> Unit) =
    buildUpon().apply(block).build()

/**
 * For currentTime 30, NO_SEEKING gives 30. NO_FORWARD gives 30 for target 50 but 10 for target 10.
 * Any other restriction passes the target through unchanged.
 */
fun applySeekRestriction(currentTime: Double, targetTime: Double, restriction: SeekingRestriction) =
    when (restriction) {
        SeekingRestriction.NO_SEEKING -> currentTime
        SeekingRestriction.NO_FORWARD -> min(currentTime, targetTime)
        else -> targetTime
    }

fun applySeekRestriction(
    currentTime: Double,
    targetTime: Double,
    seekingRestrictions: SeekingRestrictions,
    currentAd: Ad?,
    canSkipAd: Boolean
) = applySeekRestriction(
    currentTime,
    targetTime,
    when {
        // With no ad playing, the content rule applies whatever canSkipAd says. Only during an ad
        // does skippability choose between the two ad rules.
        currentAd == null -> seekingRestrictions.contentSeek
        canSkipAd -> seekingRestrictions.skippableSeek
        else -> seekingRestrictions.unskippableSeek
    }
)

fun applySeekRestriction(
    currentTime: Double,
    seekableRange: TimeRange,
    restriction: SeekingRestriction
) = when (restriction) {
    SeekingRestriction.NO_SEEKING -> TimeRange(currentTime, currentTime)
    // NO_FORWARD clips both ends at currentTime. Range 0 to 100 at time 30 becomes 0 to 30, and
    // range 10 to 100 at time 5 has both ends become 5.
    SeekingRestriction.NO_FORWARD -> TimeRange(min(seekableRange.start, currentTime), min(seekableRange.end, currentTime))
    else -> seekableRange
}

fun applySeekRestriction(
    currentTime: Double,
    seekableRange: TimeRange,
    seekingRestrictions: SeekingRestrictions,
    currentAd: Ad?,
    canSkipAd: Boolean
) = applySeekRestriction(
    currentTime,
    seekableRange,
    when {
        currentAd == null -> seekingRestrictions.contentSeek
        canSkipAd -> seekingRestrictions.skippableSeek
        else -> seekingRestrictions.unskippableSeek
    }
)
