/*
 * Exercises the thumbnail properties that map playback times to tiles of a sprite image, the
 * offline wrapper that puts downloaded image bytes into each thumbnail, and the poster presenter
 * that picks a poster for the view size. Thumbnail lookups are suspend calls, so those tests run
 * inside runBlocking. getThumbnails returns one nullable result per requested time, in request
 * order.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.ImagePng
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.PlayerStateBuilder
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourcePoster
import com.drabelix.player.base.SourceThumbnailOrientation
import com.drabelix.player.base.SourceThumbnailPosition
import com.drabelix.player.base.SourceThumbnailSize
import com.drabelix.player.base.SourceThumbnailsBackstage
import com.drabelix.player.base.SourceThumbnailsStreamOne
import com.drabelix.player.base.Thumbnail
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.URI

class ThumbnailsAndPostersTest {
    private val sprite = URI("https://cdn.test/sprite.jpg")

    @Test
    fun streamOneTilesFollowTheirPositions() = runBlocking {
        // Each position starts a tile that lasts until the next position's time; its pixel offset
        // is coordinateX times thumbnailWidth.
        val property = ThumbnailPropertyStreamOne.Provider.build(Source {
            thumbnails = SourceThumbnailsStreamOne {
                imageSource = sprite; thumbnailWidth = 160; thumbnailHeight = 90
                thumbnailPositions.add(SourceThumbnailPosition { timePosition = 0.0 })
                thumbnailPositions.add(SourceThumbnailPosition { timePosition = 10.0; coordinateX = 1 })
            }
        })!!
        // Time 5.0 falls in the tile from 0 to 10 at offset 0, and 15.0 in the tile from 10, whose
        // x is 1 * 160 = 160.
        val (first, second) = property.getThumbnails(doubleArrayOf(5.0, 15.0))
        assertEquals(Thumbnail { url = sprite; start = 0.0; end = 10.0; width = 160; height = 90; x = 0; y = 0 }, first)
        assertEquals(160, second!!.x)
        // Both tiles share one sprite, and it is listed once for preloading.
        assertEquals(listOf(sprite), property.getImagesToPreload().toList())
    }

    @Test
    fun backstageSheetsAreCutByOrientation() = runBlocking {
        // Builds a sheet of 160x90 frames, one frame per 10 s of playback, with 5 columns when
        // laid out as a grid.
        fun backstage(orientation: SourceThumbnailOrientation) = ThumbnailPropertyBackstage.Provider.build(Source {
            thumbnails = SourceThumbnailsBackstage {
                image = sprite; this.orientation = orientation; gridCols = 5; frame = SourceThumbnailSize(160, 90); interval = 10.0
            }
        })!!
        // Time 25 is frame 2 (floor of 25 / 10), covering 20 to 30; stacked vertically it sits at
        // y = 2 * 90 = 180 in an image one frame (160) wide.
        val vertical = backstage(SourceThumbnailOrientation.VERTICAL).getThumbnails(doubleArrayOf(25.0)).single()!!
        assertEquals(listOf(0, 180, 160, 20.0, 30.0), listOf(vertical.x, vertical.y, vertical.imageWidth, vertical.start, vertical.end))
        // Time 75 is frame 7: column 7 % 5 = 2 gives x = 320, row 7 / 5 = 1 gives y = 90; the
        // sheet is 5 * 160 = 800 wide and its height is left null.
        val grid = backstage(SourceThumbnailOrientation.GRID).getThumbnails(doubleArrayOf(75.0)).single()!!
        assertEquals(listOf(320, 90, 800, null), listOf(grid.x, grid.y, grid.imageWidth, grid.imageHeight))
        // In a single row, frame 7 sits at x = 7 * 160 = 1120 on a strip one frame (90) high.
        val row = backstage(SourceThumbnailOrientation.HORIZONTAL).getThumbnails(doubleArrayOf(75.0)).single()!!
        assertEquals(listOf(1120, 0, 90), listOf(row.x, row.y, row.imageHeight))
    }

    @Test
    fun offlineThumbnailsCarryTheirImage() = runBlocking {
        val bytes = byteArrayOf(1, 2, 3)
        val base = ThumbnailPropertyStatic(listOf(
            Thumbnail { url = sprite; start = 0.0; end = 10.0 },
            Thumbnail { url = URI("https://cdn.test/broken.png"); start = 10.0; end = 20.0 }
        ))
        // The loader succeeds only for the sprite URL and throws an IOException for any other, so
        // one thumbnail loads and the other fails.
        val loader = object : ThumbnailPropertyLoader {
            override suspend fun loadImage(uri: URI): Pair<MimeType?, ByteArray> =
                if (uri == sprite) ImagePng.mimeType to bytes else throw java.io.IOException("404")
        }
        // The sizer reports 320x180 for any bytes, and those values become the loaded thumbnail's
        // image size.
        val sizer = object : ThumbnailPropertyBitmapSizer {
            override fun getImageSize(imageData: ByteArray) = SourceThumbnailSize(320, 180)
        }
        val (loaded, failed) = ThumbnailPropertyOffline(base, loader, sizer).getThumbnails(doubleArrayOf(1.0, 15.0))
        assertArrayEquals(bytes, loaded!!.imageData)
        assertEquals(listOf(ImagePng.mimeType, 320, 180), listOf(loaded.mimeType, loaded.imageWidth, loaded.imageHeight))
        // A failed download still yields a thumbnail, with empty, non-null imageData.
        assertEquals(0, failed!!.imageData!!.size)
    }

    @Test
    fun bestPosterForTheViewUntilVideoPlays() {
        val small = SourcePoster { url = URI("https://cdn.test/small.jpg"); width = 320; height = 180 }
        val square = SourcePoster { url = URI("https://cdn.test/square.jpg"); width = 1000; height = 1000 }
        val large = SourcePoster { url = URI("https://cdn.test/large.jpg"); width = 1920; height = 1080 }
        val shown = mutableListOf<URI?>()
        // Three posters of different shapes; for a 1920x1080 view the 1920x1080 poster is chosen.
        val state = PlayerStateBuilder(null).apply { source = Source { posters.addAll(listOf(small, square, large)) } }
        val presenter = PosterPresenter(object : PosterPresenter.InternalView {
            override fun setImageUrl(url: URI?) { shown += url }
        })
        // The presenter reads this fallback state, which the test then changes directly before
        // initialize.
        presenter.fallbackPlayerState = state
        presenter.onLayout(1920, 1080)
        state.readyState = ReadyState.HAVE_ENOUGH_DATA
        state.playing = true
        state.videoWidth = 1920
        // By initialize the state is already playing with a video width, so the presenter first
        // shows the chosen poster and then clears it with null.
        presenter.initialize()
        assertEquals(listOf(large.url, null), shown)
        assertNull(shown.last())
    }
}
