/*
 * Clamps a target time into the given seekable range's start and end.
 */
@file:JvmName("TimingPropertiesKt")

package com.drabelix.player.base.impl

import com.drabelix.player.base.TimeRange

fun applySeekableRange(targetTime: Double, seekableRange: TimeRange): Double {
    return targetTime.coerceIn(seekableRange.start, seekableRange.end)
}
