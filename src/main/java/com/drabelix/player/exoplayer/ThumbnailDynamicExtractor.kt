/*
 * Picks a thumbnail source for a loaded manifest: live DASH manifests get the live extractor,
 * static ones the static builder, and anything else gets none.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.drabelix.player.base.impl.ThumbnailPropertyBase

object ThumbnailDynamicExtractor {
  fun build(manifest: Any?): ThumbnailPropertyBase? =
    when (manifest) {
      is DashManifest ->
        if (manifest.dynamic) ThumbnailLiveDashExtractor(manifest)
        else ThumbnailStaticDashExtractor.build(manifest)
      else -> null
    }
}
