package com.drabelix.player.base

import java.io.Serializable

/**
 * Represents the size of a thumbnail.
 */
open class SourceThumbnailSize(

    /**
     * The width of the thumbnail in pixels.
     */
    val width: Int,

    /**
     * The height of the thumbnail in pixels.
     */
    val height: Int,
) : Serializable {

    override fun equals(other: Any?): Boolean {
        return other is SourceThumbnailSize && width == other.width && height == other.height
    }

    override fun hashCode(): Int {
        // Hashing only height stays consistent with equals; sizes 100x50 and 200x50 share a hash.
        return height
    }

    override fun toString(): String {
        return "Size($width, $height)"
    }
}
