/*
 * Wraps another thumbnail source and fills in image bytes for thumbnails that carry only a URL.
 * Thumbnails come from the wrapped source, and each distinct missing URL is loaded once,
 * concurrently, through the loader. The results are then copied into the matching thumbnails.
 * Width and height are measured with the sizer only when a thumbnail has no width yet. Preloading
 * and release go straight to the wrapped source.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceThumbnailSize
import com.drabelix.player.base.Thumbnail
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope
import java.net.URI

class ThumbnailPropertyOffline(
        private val base: ThumbnailPropertyBase,
        private val loader: ThumbnailPropertyLoader,
        private val sizer: ThumbnailPropertyBitmapSizer
) : ThumbnailPropertyBase {
    class Provider(
            private val baseProvider: ThumbnailPropertyProvider,
            private val loader: ThumbnailPropertyLoader,
            val sizer: ThumbnailPropertyBitmapSizer
    ) : ThumbnailPropertyProvider {
        /**
         * Returns null when the wrapped provider cannot handle the source, so a registry moves on
         * to its next provider.
         */
        override fun build(source: Source): ThumbnailPropertyBase? {
            val base = baseProvider.build(source) ?: return null

            return ThumbnailPropertyOffline(base, loader, sizer)
        }
    }

    override suspend fun getImagesToPreload(): Collection<URI> {
        return base.getImagesToPreload()
    }

    override suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?> {
        val thumbnails = base.getThumbnails(positions)
        // A set, so a URL shared by several thumbnails is loaded only once.
        val images = thumbnails
                .filterNotNull()
                .filter { it.url != null && it.imageData == null }
                .mapNotNull { it.url }
                .toHashSet()

        // supervisorScope keeps one failed load from cancelling the others, and each failure is
        // caught and turned into EMPTY, so a bad URL gives its thumbnails empty bytes rather than
        // failing the whole call.
        val imageDatas = supervisorScope {
            images
                    .map { image ->
                        async {
                            return@async try {
                                loader.loadImage(image)
                            } catch (e: Exception) {
                                ThumbnailPropertyLoader.EMPTY
                            }
                        }
                    }
        }.awaitAll()

        for (i in thumbnails.indices) {
            val thumbnail = thumbnails[i] ?: continue

            // Skip thumbnails that already have image data
            if (thumbnail.imageData != null) {
                continue
            }

            val url = thumbnail.url ?: continue

            // Position in the set's iteration order, which is the order the loads were started in,
            // so it picks the matching result.
            val index = images.indexOf(url)
            val imageData = when {
                index < 0 || index > imageDatas.lastIndex -> ThumbnailPropertyLoader.EMPTY
                else -> imageDatas[index]
            }

            val thumbnailWithImage = thumbnail
                    .buildUpon()
                    .apply {
                        mimeType = imageData.first
                        this.imageData = imageData.second
                        // Only update image size if it is not set
                        if (imageWidth == null) {
                            // Parse image to get width.
                            val size = sizer.getImageSize(imageData.second)
                            size?.let {
                                imageWidth = it.width
                                imageHeight = it.height
                            }
                        }
                    }
                    .build()

            // Entries are replaced in the array the wrapped source returned, and that same array
            // is returned.
            thumbnails[i] = thumbnailWithImage
        }

        return thumbnails
    }

    override fun release() {
        base.release()
    }
}
