/*
 * Scores a poster against a target box so that candidates can be ranked. scoreImage measures
 * aspect mismatch, how far the chosen scale type resizes the image, and how much of the box ends
 * up empty or overflowing. The scored image compares on these values in a fixed priority order,
 * and lower values rank higher.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.AspectRatio
import com.drabelix.player.base.SourcePoster
import java.net.URI
import kotlin.math.roundToInt

class DefaultImageScorer(private val sizePicker: ImageScaleType) : ImageScorer {

    private class DefaultScoredImage(
        override val url: URI,
        private val ratioDifference: Int = 0,
        private val enlargeRatio: Double = 1.0,
        private val emptyArea: Double = 0.0,
        private val deletedArea: Double = 0.0
    ) : ImageScorer.ScoredImage {

        operator fun compareTo(other: DefaultScoredImage): Int {
            // Negated so that a smaller ratio difference compares greater. Ties fall through to
            // deleted area, then empty area, then enlarge ratio.
            var rv = -ratioDifference.compareTo(other.ratioDifference)
            if (rv != 0) {
                return rv
            }
            rv = -deletedArea.compareTo(other.deletedArea)
            if (rv != 0) {
                return rv
            }
            rv = -emptyArea.compareTo(other.emptyArea)
            if (rv != 0) {
                return rv
            }
            rv = -enlargeRatio.compareTo(other.enlargeRatio)
            if (rv != 0) {
                return rv
            }
            return 0
        }

        /**
         * A ScoredImage of any other type always ranks above this one.
         */
        override fun compareTo(other: ImageScorer.ScoredImage): Int {
            return if (other is DefaultScoredImage) {
                compareTo(other)
            }
            else -1
        }

        override fun equals(other: Any?): Boolean {
            if (other is ImageScorer.ScoredImage && this.url == other.url && compareTo(other) == 0) {
                return true
            }
            return false
        }

        override fun hashCode(): Int = ratioDifference + url.hashCode()


        override fun toString(): String = "[$ratioDifference, $enlargeRatio, $emptyArea, $deletedArea] => $url"
    }

    override fun scoreImage(image: SourcePoster, width: Int, height: Int): ImageScorer.ScoredImage {
        val aspectRatio = AspectRatio(width, height)
        val imageAspectRatio = AspectRatio(image.width, image.height)
        val ratio = aspectRatio.ratio / imageAspectRatio.ratio
        // Percentage mismatch that is symmetric around 1: a ratio of 1.25 becomes 0.8 and gives
        // 100 - 80 = 20, and a ratio of 0.8 gives the same 20.
        val ratioDiff = 100f - (if (ratio <= 1f) ratio else (1f / ratio)) * 100f
        val imageWidth = sizePicker.calculateWidth(imageAspectRatio, width, height)
        val imageHeight = sizePicker.calculateHeight(imageAspectRatio, width, height)
        val enlargeWidth = imageWidth.toDouble() / image.width
        val enlargeHeight = imageHeight.toDouble() / image.height
        // Sums how far each axis strays from its natural size; an 800x600 image drawn at 400x300
        // gives 0.5 + 0.5 = 1.0.
        val enlarge = Math.abs(enlargeWidth - 1.0) + Math.abs(enlargeHeight - 1.0)
        // The drawn area as a fraction of the box. Above 1, the excess counts as deleted (cropped)
        // area; below 1, the shortfall counts as empty area, clamped to [0, 1].
        val area = imageWidth.toDouble() * imageHeight.toDouble() / (width.toDouble() * height.toDouble())
        val emptyArea = Math.min(1.0, Math.max(0.0, 1.0 - area))
        val deletedArea = Math.max(0.0, area - 1.0)
        return DefaultScoredImage(image.url, ratioDiff.roundToInt(), enlarge, emptyArea, deletedArea)
    }
}
