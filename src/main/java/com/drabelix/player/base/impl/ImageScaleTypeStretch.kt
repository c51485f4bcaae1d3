/*
 * Ignores the aspect ratio and returns the target size unchanged, so the image fills the box
 * exactly and may be distorted.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.AspectRatio

internal class ImageScaleTypeStretch : ImageScaleType {
    override fun calculateWidth(aspectRatio: AspectRatio, targetWidth: Int, targetHeight: Int): Int {
        return targetWidth
    }

    override fun calculateHeight(aspectRatio: AspectRatio, targetWidth: Int, targetHeight: Int): Int {
        return targetHeight
    }

    /**
     * A constant hash matches equals, which treats all instances as equal.
     */
    override fun hashCode(): Int {
        return 32794481
    }

    override fun equals(other: Any?): Boolean {
        return other is ImageScaleTypeStretch
    }

    override fun toString(): String = "ImageScaleTypeStretch"
}
