/*
 * Color helpers: detect rgb-style strings and scale a 0–1 alpha string to 0–255.
 */
package com.calletro.kalturaplugin.helper

object ColorHelper {
    fun isRGBString(color: String): Boolean  {
        return color.startsWith("rgb")
    }

    fun parseAlpha(alpha: String): Int {
        return (alpha.toDouble() * 255).toInt()
    }
}
