/*
 * Maps playback positions to tiles in a single spritesheet image. A sorted list of time codes
 * locates the tile, each code marking where a tile starts. Without time codes, a fixed interval
 * does the job instead. The tile index then becomes x and y pixel offsets through the column
 * count. The provider only builds this for sources whose thumbnails are of the Backstage
 * spritesheet type.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceThumbnailOrientation
import com.drabelix.player.base.SourceThumbnailsBackstage
import com.drabelix.player.base.Thumbnail
import java.net.URI
import kotlin.math.floor

class ThumbnailPropertyBackstage(
    spritesheet: SourceThumbnailsBackstage,
) : ThumbnailPropertyBase {
    private val imageUrl = spritesheet.image
    private val tileWidth = spritesheet.frame?.width
    private val tileHeight = spritesheet.frame?.height
    /**
     * Vertical sheets have one tile per row, grid sheets gridCols per row, and any other
     * orientation counts as one unbounded row, which keeps y at 0.
     */
    private val columns = when (spritesheet.orientation) {
        SourceThumbnailOrientation.VERTICAL -> 1
        SourceThumbnailOrientation.GRID -> spritesheet.gridCols
        else -> Int.MAX_VALUE
    }
    private val timeCodes = spritesheet.timeCodes.sorted()
    /**
     * A missing or non-positive interval becomes infinity, so the interval fallback in
     * getThumbnail gives null and the last time-coded tile gets no end.
     */
    private val interval = spritesheet.interval?.takeIf { it > 0.0 } ?: Double.POSITIVE_INFINITY

    private fun buildThumbnail(
        start: Seconds?,
        end: Seconds?,
        tileIndex: Int,
    ): Thumbnail {
        val builder = Thumbnail.Builder()
        builder.url = imageUrl
        builder.start = start
        builder.end = end
        builder.width = tileWidth
        builder.height = tileHeight
        // Example: 5 columns, tiles 160 wide, tileIndex 7 gives x 320 (column 2), y equal to one
        // tile height, and imageWidth 800.
        tileWidth?.let { width ->
            builder.x = tileIndex % columns * width
            if (columns < Int.MAX_VALUE) {
                builder.imageWidth = width * columns
            }
        }
        tileHeight?.let { height ->
            builder.y = tileIndex / columns * height
            // With a single unbounded row the whole image is exactly one tile high.
            if (columns == Int.MAX_VALUE) {
                builder.imageHeight = height
            }
        }
        return builder.build()
    }

    private fun findTimeCodeIndex(
        position: Seconds,
    ): Int {
        if (timeCodes.isEmpty()) {
            return -1
        }
        // Picks the code at or before position, clamped to the list. With codes [0, 10, 20]: 15
        // gives insertion point 2 and index 1, 25 gives 2, and -3 gives 0.
        val index = timeCodes.binarySearch(position)
        if (index >= 0) {
            return index
        }
        val insertionPoint = -index - 1
        return when {
            insertionPoint >= timeCodes.size -> {
                timeCodes.size - 1
            }

            insertionPoint == 0 -> {
                0
            }

            else -> {
                insertionPoint - 1
            }
        }
    }

    private fun getThumbnail(
        position: Seconds,
    ): Thumbnail? {
        var index = findTimeCodeIndex(position)
        if (index >= 0) {
            val start = timeCodes[index]
            // The pre-increment makes end the next code; for the last tile end is start plus
            // interval, or null when the interval is infinite, and index - 1 restores the tile
            // index.
            val end = if (++index >= 0 && index <= timeCodes.lastIndex) {
                timeCodes[index]
            } else {
                start + interval
            }.takeIf { it.isFinite() }
            return buildThumbnail(start, end, index - 1)
        }
        // Reached only when there are no time codes; an infinite interval means no thumbnail can
        // be located.
        if (interval <= 0.0 || !interval.isFinite()) {
            return null
        }
        // Example: interval 5 and position 12.3 give tile 2, covering 10 to 15.
        val tileIndex = floor(position / interval)
        val start = tileIndex * interval
        val end = start + interval
        return buildThumbnail(start, end, tileIndex.toInt())
    }

    override suspend fun getImagesToPreload(): Collection<URI> {
        return listOfNotNull(
            element = imageUrl,
        )
    }

    override suspend fun getThumbnails(
        positions: DoubleArray,
    ): Array<Thumbnail?> = Array(positions.size) {
        getThumbnail(positions[it])
    }

    override fun release() {
        // nothing
    }

    object Provider : ThumbnailPropertyProvider {
        override fun build(
            source: Source,
        ): ThumbnailPropertyBase? {
            // Any other thumbnail type gives null.
            val spritesheet = source.thumbnails as? SourceThumbnailsBackstage ?: return null
            return ThumbnailPropertyBackstage(spritesheet)
        }
    }
}
