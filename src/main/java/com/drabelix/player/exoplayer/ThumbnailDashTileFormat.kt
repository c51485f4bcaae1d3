/*
 * Describes how thumbnail images in a DASH representation are cut into a grid of columns by rows,
 * read from an essential property descriptor.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.source.dash.manifest.Representation

data class ThumbnailDashTileFormat(val columns: Int, val rows: Int) {
  val tiles = columns * rows

  /**
   * Agrees with the generated equals, which compares only columns and rows.
   */
  override fun hashCode(): Int = columns * 31 + rows

  companion object {
    const val THUMBNAIL_SCHEME_ID = "http://dashif.org/guidelines/thumbnail_tile"

    const val THUMBNAIL_SCHEME_ID_ALTERNATIVE = "http://dashif.org/thumbnail_tile"

    const val TIMES = 'x'

    fun extract(representation: Representation): ThumbnailDashTileFormat? {
      for (descriptor in representation.essentialProperties) {
        if (
          descriptor.schemeIdUri == ThumbnailDashTileFormat.THUMBNAIL_SCHEME_ID ||
          descriptor.schemeIdUri == ThumbnailDashTileFormat.THUMBNAIL_SCHEME_ID_ALTERNATIVE
        )
          return parse(descriptor.value)
      }
      return null
    }

    fun parse(value: String?): ThumbnailDashTileFormat? {
      if (value == null || value.isEmpty()) return null
      // For "5x4" this yields columns 5, rows 4 and 20 tiles. Values below 1 are raised to 1, and
      // a non-numeric part throws NumberFormatException.
      val dimensions = value.split(TIMES, limit = 2)
      val columns = Integer.parseInt(dimensions[0]).coerceAtLeast(1)
      val rows = Integer.parseInt(dimensions[1]).coerceAtLeast(1)
      return ThumbnailDashTileFormat(columns, rows)
    }
  }
}
