/*
 * An orientation change carries the old and the new value as ints.
 */
package com.calletro.ui.interfaces

/** The UI layer that is told of device orientation changes once it is ready. */
interface IUILayerManager {
    fun isReady(): Boolean

    fun deviceOrientationChange(fromOrientation: Int, toOrientation: Int)
}
