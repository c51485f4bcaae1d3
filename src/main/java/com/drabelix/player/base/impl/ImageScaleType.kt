/*
 * Strategy for sizing an image of a given aspect ratio into a target box; the companion holds one
 * shared instance of each of the three strategies.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.AspectRatio

interface ImageScaleType {

    fun calculateWidth(aspectRatio: AspectRatio, targetWidth: Int, targetHeight: Int): Int

    fun calculateHeight(aspectRatio: AspectRatio, targetWidth: Int, targetHeight: Int): Int

    companion object {
        val FIT: ImageScaleType = ImageScaleTypeFit()
        val CROP: ImageScaleType = ImageScaleTypeCrop()
        val STRETCH: ImageScaleType = ImageScaleTypeStretch()
    }
}
