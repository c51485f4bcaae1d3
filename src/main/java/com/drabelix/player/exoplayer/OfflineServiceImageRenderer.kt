/*
 * Describes a capability-only image renderer that accepts JPEG and PNG containers and never adapts
 * between MIME types. OfflineServiceManager appends it to the renderer capabilities passed to
 * DownloadHelper when no existing renderer reports the image track type, so image tracks can be
 * selected for download.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.RendererCapabilities

internal object OfflineServiceImageRenderer : RendererCapabilities {
    override fun supportsFormat(format: Format): Int {
        // Matching uses the container MIME type exactly, so any other image type is reported as
        // unsupported.
        return when (format.containerMimeType) {
            "image/jpeg",
            "image/png" -> RendererCapabilities.FORMAT_HANDLED
            else -> RendererCapabilities.FORMAT_UNSUPPORTED_TYPE
        }
    }

    override fun supportsMixedMimeTypeAdaptation(): Int {
        return RendererCapabilities.ADAPTIVE_NOT_SUPPORTED
    }

    override fun getTrackType(): Int {
        // image track type
        return 4
    }

    override fun getName(): String = "OfflineServiceImageRenderer"
}
