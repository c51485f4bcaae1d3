/*
 * Turns a stream spritesheet description into a ThumbnailPropertyStatic. Each listed position
 * becomes one thumbnail that shares the sheet's image, size and type, starts at its own time
 * position and ends where the next entry starts. The Provider returns null for sources whose
 * thumbnails are not of this spritesheet type.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceThumbnailsStreamOne
import com.drabelix.player.base.Thumbnail

object ThumbnailPropertyStreamOne {
    object Provider : ThumbnailPropertyProvider {
        override fun build(source: Source): ThumbnailPropertyBase? {
            return ThumbnailPropertyStreamOne.build(source.thumbnails as? SourceThumbnailsStreamOne ?: return null)
        }
    }

    fun build(spritesheet: SourceThumbnailsStreamOne): ThumbnailPropertyBase {
        val thumbnails = mutableListOf<Thumbnail.Builder>()
        val url = spritesheet.imageSource
        val mimeType = spritesheet.imageType
        val imageData = spritesheet.imageData
        val width = spritesheet.thumbnailWidth
        val height = spritesheet.thumbnailHeight
        val startTimes = spritesheet.thumbnailPositions.map { x -> x.timePosition}
        spritesheet.thumbnailPositions.forEachIndexed { index, position ->
            // Each thumbnail ends where the next one starts; the last one never ends.
            val endIndex = index + 1
            // Only the last entry has no next start, so it takes positive infinity: starts 0, 5,
            // 10 give ends 5, 10 and infinity, and every entry keeps a non-null end.
            val end = when {
                endIndex < 0 || endIndex > startTimes.lastIndex -> Double.POSITIVE_INFINITY
                else -> startTimes[endIndex]
            }
            val thumbnail = Thumbnail.Builder()
            thumbnail.url = url
            thumbnail.width = width
            thumbnail.height = height
            thumbnail.mimeType = mimeType
            thumbnail.imageData = imageData
            thumbnail.start = position.timePosition
            thumbnail.end = end
            // The coordinates are multiplied by the thumbnail size, so they count cells, not
            // pixels: coordinateX 3 with width 160 gives x 480.
            thumbnail.x = position.coordinateX * width
            thumbnail.y = position.coordinateY * height
            thumbnails.add(thumbnail)
        }
        return ThumbnailPropertyStatic(thumbnails.map { thumbnail -> thumbnail.build() })
    }
}
