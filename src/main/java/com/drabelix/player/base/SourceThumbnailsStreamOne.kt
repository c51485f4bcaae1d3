/*
 * Holds streamone thumbnail settings as immutable values read from a Builder, and buildUpon
 * refills a new Builder through applyFrom so a changed copy can be built.
 */
package com.drabelix.player.base

import java.net.URI

open class SourceThumbnailsStreamOne protected constructor(
    builder: Builder
) : SourceThumbnails() {

    val imageSource: URI? = builder.imageSource

    val imageType: MimeType? = builder.imageType

    /**
     * The byte array is passed by reference, not copied, so writes to it after build also show
     * through this instance and through any Builder made by buildUpon.
     */
    val imageData: ByteArray? = builder.imageData

    /**
     * Width and height default to 0 when the builder never sets them, and nothing rejects that
     * value.
     */
    val thumbnailWidth: Int = builder.thumbnailWidth

    val thumbnailHeight: Int = builder.thumbnailHeight

    /**
     * The list is copied here and again in applyFrom, so the builder and the instance never share
     * it.
     */
    val thumbnailPositions: List<SourceThumbnailPosition> =
        builder.thumbnailPositions.toList()

    override fun buildUpon(): Builder {
        return Builder().apply {
            applyFrom(this@SourceThumbnailsStreamOne)
        }
    }

    override val type: String
        get() = TYPE

    open class Builder : SourceThumbnails.Builder() {

        var imageSource: URI? = null

        var imageType: MimeType? = null

        var imageData: ByteArray? = null

        var thumbnailWidth: Int = 0

        var thumbnailHeight: Int = 0

        var thumbnailPositions: MutableList<SourceThumbnailPosition> =
            mutableListOf()

        open fun applyFrom(source: SourceThumbnailsStreamOne) {
            imageSource = source.imageSource
            imageType = source.imageType
            imageData = source.imageData
            thumbnailWidth = source.thumbnailWidth
            thumbnailHeight = source.thumbnailHeight
            thumbnailPositions = source.thumbnailPositions.toMutableList()
        }

        override fun build(): SourceThumbnailsStreamOne = SourceThumbnailsStreamOne(this)
    }

    companion object {
        const val TYPE = "streamone"
    }
}
