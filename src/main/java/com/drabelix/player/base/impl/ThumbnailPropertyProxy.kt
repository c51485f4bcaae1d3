/*
 * Forwards every call to a replaceable thumbnail source, which starts as one that yields nothing,
 * so callers can hold the proxy before the real source is set.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Thumbnail
import java.net.URI

class ThumbnailPropertyProxy : ThumbnailPropertyBase {
    private var thumbnails: ThumbnailPropertyBase = ThumbnailPropertyEmpty

    override suspend fun getImagesToPreload(): Collection<URI> {
        return thumbnails.getImagesToPreload()
    }

    override suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?> {
        return thumbnails.getThumbnails(positions)
    }

    fun initialize(thumbnails: ThumbnailPropertyBase) {
        // The previous source is released before it is replaced.
        this.thumbnails.release()
        this.thumbnails = thumbnails
    }

    fun initialize(thumbnails: List<Thumbnail>) {
        // A plain list is wrapped in a static source and installed the same way.
        initialize(ThumbnailPropertyStatic(thumbnails))
    }

    override fun release() {
        thumbnails.release()
    }

}
