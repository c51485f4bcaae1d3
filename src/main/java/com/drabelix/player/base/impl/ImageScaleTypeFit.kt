/*
 * Scales the image to fit inside the target box. Each side is the smaller of the target side and
 * the side derived from the other target side, so the result never exceeds the box but can leave
 * empty space.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.AspectRatio

internal class ImageScaleTypeFit : ImageScaleType {
    override fun calculateWidth(aspectRatio: AspectRatio, targetWidth: Int, targetHeight: Int): Int {
        return Math.min(aspectRatio.getWidthFromHeight(targetHeight), targetWidth)
    }

    override fun calculateHeight(aspectRatio: AspectRatio, targetWidth: Int, targetHeight: Int): Int {
        return Math.min(aspectRatio.getHeightFromWidth(targetWidth), targetHeight)
    }

    /**
     * A constant hash matches equals, which treats all instances as equal.
     */
    override fun hashCode(): Int {
        return 872167624
    }

    override fun equals(other: Any?): Boolean {
        return other is ImageScaleTypeFit
    }

    override fun toString(): String = "ImageScaleTypeFit"
}
