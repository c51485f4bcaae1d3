/*
 * Turns a sensor angle into a Surface rotation, that rotation into a JS code, and a code into its
 * JS name: 100 degrees gives ROTATION_90, then LANDSCAPE_RIGHT, then "landscapeRight".
 */
package com.calletro.ui.quickbrick.utility

import android.view.OrientationEventListener
import android.view.Surface

/** Orientation readings as rotations, and the orientation codes that the JS layer uses. */
object OrientationUtils {
    const val PORTRAIT = 1
    const val LANDSCAPE_RIGHT = 2
    const val PORTRAIT_UPSIDE_DOWN = 3
    const val LANDSCAPE_LEFT = 4

    /** The rotation nearest to [degrees] (Surface.ROTATION_0 to ROTATION_270), or -1 when unknown. */
    fun normaliseOrientation(degrees: Int): Int = when {
        // Checked first, because the unknown value is -1, which would otherwise fall into the < 45
        // branch and read as ROTATION_0.
        degrees == OrientationEventListener.ORIENTATION_UNKNOWN -> -1
        // Each rotation covers 90 degrees centred on it: 315 to 44 is 0, 45 to 134 is 90, 135 to
        // 224 is 180, and 225 to 314 is 270.
        degrees >= 315 || degrees < 45 -> Surface.ROTATION_0
        degrees < 135 -> Surface.ROTATION_90
        degrees < 225 -> Surface.ROTATION_180
        else -> Surface.ROTATION_270
    }

    /**
     * -1 and any other unknown rotation map to PORTRAIT.
     */
    fun jsOrientationMapper(rotation: Int): Int = when (rotation) {
        Surface.ROTATION_90 -> LANDSCAPE_RIGHT
        Surface.ROTATION_180 -> PORTRAIT_UPSIDE_DOWN
        Surface.ROTATION_270 -> LANDSCAPE_LEFT
        else -> PORTRAIT
    }

    fun name(orientation: Int): String = when (orientation) {
        LANDSCAPE_RIGHT -> "landscapeRight"
        PORTRAIT_UPSIDE_DOWN -> "portraitUpsideDown"
        LANDSCAPE_LEFT -> "landscapeLeft"
        else -> "portrait"
    }
}
