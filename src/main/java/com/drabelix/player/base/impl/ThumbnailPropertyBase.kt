/*
 * Contract for thumbnail sources: list images worth preloading, resolve thumbnails for positions,
 * release held resources.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Thumbnail
import java.net.URI
import java.net.URISyntaxException

interface ThumbnailPropertyBase {
    suspend fun getImagesToPreload(): Collection<URI>
    @Throws(URISyntaxException::class)
    suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?>
    fun release()
}
