/*
 * Scales the image to cover the target box. Each side is the larger of the target side and the
 * side derived from the other target side, so the result can overflow the box but never falls
 * short of it.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.AspectRatio

internal class ImageScaleTypeCrop : ImageScaleType {
    override fun calculateWidth(aspectRatio: AspectRatio, targetWidth: Int, targetHeight: Int): Int {
        return Math.max(aspectRatio.getWidthFromHeight(targetHeight), targetWidth)
    }

    override fun calculateHeight(aspectRatio: AspectRatio, targetWidth: Int, targetHeight: Int): Int {
        return Math.max(aspectRatio.getHeightFromWidth(targetWidth), targetHeight)
    }

    /**
     * A constant hash matches equals, which treats all instances as equal.
     */
    override fun hashCode(): Int {
        return 32135754
    }

    override fun equals(other: Any?): Boolean {
        return other is ImageScaleTypeCrop
    }

    override fun toString(): String = "ImageScaleTypeCrop"
}
