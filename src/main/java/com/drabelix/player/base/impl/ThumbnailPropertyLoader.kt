/*
 * Fetches the MIME type and image bytes for a URI.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.MimeType
import java.net.URI

interface ThumbnailPropertyLoader {
    companion object {
        /**
         * Fallback result with no MIME type and zero bytes, used when a load fails.
         */
        val EMPTY = Pair(null as MimeType?, ByteArray(0))
    }

    suspend fun loadImage(uri: URI): Pair<MimeType?, ByteArray>
}
