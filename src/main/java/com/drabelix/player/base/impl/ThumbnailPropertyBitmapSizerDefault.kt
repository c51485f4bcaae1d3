/*
 * Reads the pixel width and height of encoded image bytes without keeping a decoded bitmap, and
 * returns null when the bytes cannot be read as an image.
 */
package com.drabelix.player.base.impl

import android.graphics.BitmapFactory
import com.drabelix.player.base.SourceThumbnailSize

object ThumbnailPropertyBitmapSizerDefault : ThumbnailPropertyBitmapSizer {
    override fun getImageSize(imageData: ByteArray): SourceThumbnailSize? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true

        val image = BitmapFactory.decodeByteArray(imageData, 0, imageData.size, options)

        when {
            image != null -> return SourceThumbnailSize(image.width, image.height)
            // Bounds-only decoding normally yields no bitmap, so the size usually comes from the
            // out fields, and values of zero or below mean decoding failed.
            options.outWidth > 0 && options.outHeight > 0 -> return SourceThumbnailSize(options.outWidth, options.outHeight)
        }

        return null
    }
}
