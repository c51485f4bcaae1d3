/*
 * Contract for reading an image's size from its raw bytes, possibly null.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.SourceThumbnailSize

interface ThumbnailPropertyBitmapSizer {
    fun getImageSize(
        imageData: ByteArray,
    ): SourceThumbnailSize?
}
