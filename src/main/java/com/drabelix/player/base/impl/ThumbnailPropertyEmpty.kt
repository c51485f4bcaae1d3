/*
 * A thumbnail source with nothing to give: no images to preload, a null thumbnail for every
 * requested position, and nothing to release.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Thumbnail
import java.net.URI

object ThumbnailPropertyEmpty : ThumbnailPropertyBase {
    override suspend fun getImagesToPreload() = listOf<URI>()
    override suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?> = arrayOfNulls(positions.size)
    override fun release() = Unit
}
