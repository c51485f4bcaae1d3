/*
 * Turns "rgb(r, g, b)" or "rgba(r, g, b, a)" text into an Android color int; JvmName fixes the
 * Java class name as ColorHelperKt.
 */
@file:JvmName("ColorHelperKt")

package com.calletro.kalturaplugin.helper

import android.graphics.Color

fun String.rgbStringToInt(): Int {
    // Strips whitespace, the letters r, g, b and a, and parentheses before splitting, so
    // "rgba(255, 0, 0, 0.5)" gives alpha 127 (0.5 × 255 truncated) and red 255; a missing alpha
    // defaults to "1", which gives 255.
    val components = this.replace(Regex("[\\srgba()]"), "").split(",")

    val alpha = ColorHelper.parseAlpha(components.getOrNull(3) ?: "1")
    val red = components.getOrNull(0)?.toInt() ?: 0
    val green = components.getOrNull(1)?.toInt() ?: 0
    val blue = components.getOrNull(2)?.toInt() ?: 0

    return Color.argb(alpha, red, green, blue)
}
