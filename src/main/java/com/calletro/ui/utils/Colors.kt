package com.calletro.ui.utils

import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.annotation.IntRange
import com.calletro.util.APLogger

object Colors {
    private const val TAG = "Colors"

    /**
     * Strips whitespace, the letters r, g, b, a and both parentheses, so "rgba(1, 2, 3, 0.5)"
     * becomes "1,2,3,0.5".
     */
    private val dropRGBA = "[\\srgba()]".toRegex()

    /**
     * Parses string representing some color into an int.
     * String can represent hex color("#aarrggbb") or rgb, rgba ("rgb(rr, gg, bb)" / "rgba(rr, gg, bb, alpha)").
     * @returns [Int], representing the color in a form "aarrggbb"
     */
    @ColorInt
    fun parseColor(colorString: String): Int? = try {
        when {
            colorString.startsWith("#") -> Color.parseColor(colorString)
            // Checked after "#" so a hex string is never split on commas.
            isRGBString(colorString) -> parseRgba(colorString)
            else -> Color.parseColor(colorString)
        }
    } catch (e: IllegalArgumentException) {
        // IllegalArgumentException (including NumberFormatException) is caught here; other
        // exceptions from Color.parseColor reach the caller.
        APLogger.error(TAG, "Failed to parse color string $colorString", e)
        null
    }

    fun isRGBString(color: String) = color.startsWith("rgb")

    /**
     * @param color - String representation of rgba color.
     * format of supported string - "rgb(rr, gg, bb)" / "rgba(rr, gg, bb, alpha)"
     * @return [Int] representing color in format "aarrggbb"
     */
    @ColorInt
    fun parseRgba(color: String): Int {
        val rgbString = dropRGBA.replace(color, "")
        val parts = rgbString.split(",")
        // Alpha is the fourth part as a fraction: "0.5" gives (0.5 * 255).toInt() = 127; plain
        // "rgb(...)" has no fourth part and stays opaque at 255.
        val alpha = parts.getOrNull(3)?.let(::parseAlpha) ?: 255
        // A missing channel falls back to 0, but a non-numeric one throws NumberFormatException,
        // which parseColor turns into null.
        val red = parts.getOrNull(0)?.toInt() ?: 0
        val green = parts.getOrNull(1)?.toInt() ?: 0
        val blue = parts.getOrNull(2)?.toInt() ?: 0

        return Color.argb(alpha, red, green, blue)
    }

    /**
     * @param alpha - String representing alpha portion of rgba color. Its range [0, 1].
     * @return [Int] in range [0, 255]
     */
    @IntRange(from = 0, to = 255)
    fun parseAlpha(alpha: String) = (alpha.toDouble() * 255).toInt()
}
