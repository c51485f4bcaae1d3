/*
 * Rates a poster for a target size as a comparable score carrying its URL, or null.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.SourcePoster
import java.net.URI

interface ImageScorer {
    interface ScoredImage : Comparable<ScoredImage> {
        val url: URI
    }

    fun scoreImage(image: SourcePoster, width: Int, height: Int): ScoredImage?
}
