/*
 * Resolves playback positions to thumbnails from a fixed list. The constructor keeps the distinct
 * non-null image URLs for preloading and a copy of the timed thumbnails sorted by start.
 * getThumbnails maps each position through a clamped binary search, and since nothing changes
 * after construction, release has nothing to free.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Thumbnail
import java.net.URI

/**
 *   ThumbnailPropertyStatic implements the ThumbnailPropertyBase interface using a precomputed (static)
 *   set of thumbnails. Only thumbnails with both a start and an end are used for position lookups.
 */
class ThumbnailPropertyStatic(thumbnails: List<Thumbnail>) : ThumbnailPropertyBase {
    private val allImages: Collection<URI> =
        thumbnails.mapNotNullTo(HashSet()) { it.url }.toList()
    private val sortedThumbnails =
        thumbnails.filter { it.start != null && it.end != null }.sortedBy { it.start }

    private fun getThumbnail(position: Double): Thumbnail? {
        val firstThumbnail = sortedThumbnails.firstOrNull() ?: return null
        if (position < (firstThumbnail.end ?: Double.MAX_VALUE)) return firstThumbnail
        val lastThumbnail = sortedThumbnails.lastOrNull() ?: return null
        if (position > (lastThumbnail.start ?: 0.0)) return lastThumbnail

        // A position before the first end maps to the first thumbnail, and one after the last
        // start maps to the last. Otherwise a miss picks the thumbnail starting just before:
        // starts 0, 10, 20 and position 15 give insertion point 2, which returns the one starting
        // at 10.
        val index = sortedThumbnails.binarySearchBy(position) { it.start }
        val insertionPoint = -index - 1
        return if (index >= 0) sortedThumbnails[index]
        else if (insertionPoint >= sortedThumbnails.size) lastThumbnail
        else if (insertionPoint == 0) firstThumbnail
        else sortedThumbnails[insertionPoint - 1]
    }

    override suspend fun getImagesToPreload(): Collection<URI> {
        return allImages
    }

    override suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?> {
        return Array(positions.size) { getThumbnail(positions[it]) }
    }

    override fun release() {
    }
}
