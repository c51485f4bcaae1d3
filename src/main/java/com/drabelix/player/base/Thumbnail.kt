package com.drabelix.player.base

import java.net.URI

/**
 * Thumbnail, where you can set the `url` or the `imageData` to provide the thumbnail image.
 */
open class Thumbnail protected constructor(builder: Builder) {
    /**
     * The start time
     */
    val start = builder.start
    /**
     * The end time
     */
    val end = builder.end
    /**
     * The url used to access the thumbnail image.
     */
    val url = builder.url
    /**
     * The mime type of the thumbnail image.
     */
    val mimeType = builder.mimeType
    /**
     * The image data of the thumbnail, used when the `url` is not set.
     */
    val imageData = builder.imageData
    /**
     * The total width of the complimentary imageData, not the width of an individual thumbnail image.
     */
    val imageWidth = builder.imageWidth
    /**
     * The total height of the complimentary imageData, not the height of an individual thumbnail image.
     */
    val imageHeight = builder.imageHeight
    /**
     * The width of an individual thumbnail image.
     */
    val width = builder.width
    /**
     * The height of an individual thumbnail image.
     */
    val height = builder.height
    /**
     * The x-coordinate of the thumbnail in the source image.
     */
    val x = builder.x
    /**
     * The y-coordinate of the thumbnail in the source image.
     */
    val y = builder.y

    open fun buildUpon() = Builder().apply { applyFrom(this@Thumbnail) }

    /**
     * imageData, imageWidth and imageHeight are ignored, so two thumbnails differing only in image
     * bytes are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is Thumbnail &&
                start == other.start &&
                end == other.end &&
                url == other.url &&
                mimeType == other.mimeType &&
                width == other.width &&
                height == other.height &&
                x == other.x &&
                y == other.y
    }

    /**
     * Hashes on url alone, which equals compares too; thumbnails without a url all share hash 0.
     */
    override fun hashCode() = url?.hashCode() ?: 0

    override fun toString() = "${javaClass.simpleName}($start, $end, $url, $x, $y)"

    open class Builder {
        var start: Double? = null
        var end: Double? = null
        var url: URI? = null
        var mimeType: MimeType? = null
        var imageData: ByteArray? = null
        var imageWidth: Int? = null
        var imageHeight: Int? = null
        var width: Int? = null
        var height: Int? = null
        var x: Int? = null
        var y: Int? = null

        open fun applyFrom(source: Thumbnail) {
            start = source.start
            end = source.end
            url = source.url
            mimeType = source.mimeType
            // The byte array reference is shared, not copied, so both thumbnails see later writes
            // to it.
            imageData = source.imageData
            imageWidth = source.imageWidth
            imageHeight = source.imageHeight
            width = source.width
            height = source.height
            x = source.x
            y = source.y
        }

        open fun build() = Thumbnail(this)
    }
}
