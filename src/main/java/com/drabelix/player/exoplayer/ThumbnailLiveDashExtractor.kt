/*
 * Maps playback positions in milliseconds to thumbnail tiles in a live DASH manifest's image
 * adaptation sets. For each period and each image representation, the segment holding a position
 * is found through the representation's segment index, limited to segments available at the
 * current wall-clock time. The tile inside that segment is chosen by splitting the segment
 * duration evenly across the grid. Results come back in an array aligned with the input positions,
 * null where nothing matched.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.dash.manifest.Representation
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.Thumbnail
import com.drabelix.player.base.impl.ThumbnailPropertyBase

import java.net.URI

class ThumbnailLiveDashExtractor(private val dashManifest: DashManifest) : ThumbnailPropertyBase {
  private fun addRepresentedPeriod(
    positions: DoubleArray,
    outputThumbnails: Array<Thumbnail?>,
    periodStartUs: Long,
    periodDurationUs: Long,
    dashRepresentation: Representation,
  ) {
    // Representations without a tile format, base URL or segment index contribute nothing.
    val tileFormat: ThumbnailDashTileFormat =
      ThumbnailDashTileFormat.extract(dashRepresentation) ?: return
    val baseUrl: String = dashRepresentation.baseUrls.firstOrNull()?.url ?: return
    val segmentIndex = dashRepresentation.index ?: return

    val nowUs: Long = Util.msToUs(System.currentTimeMillis())

    val mimeType = MimeType.parse(dashRepresentation.format.containerMimeType)
    val imageWidth: Int = dashRepresentation.format.width
    val tileWidth: Int = imageWidth / tileFormat.columns
    val imageHeight: Int = dashRepresentation.format.height
    val tileHeight: Int = imageHeight / tileFormat.rows

    // Only segments available right now count, so positions outside the live window get no
    // thumbnail.
    val firstSegment =
      segmentIndex.getFirstAvailableSegmentNum(periodDurationUs, nowUs)
    val lastSegment =
      firstSegment +
        segmentIndex.getAvailableSegmentCount(periodDurationUs, nowUs) -
        1

    positions.indices.forEach { index ->
      val positionUs = (positions[index] * 1000).toLong() - periodStartUs
      if (
        positionUs <= 0 ||
          (periodDurationUs != C.TIME_UNSET && positionUs > periodDurationUs)
      )
        return@forEach
      val segmentNumber = segmentIndex.getSegmentNum(positionUs, periodDurationUs)
      if (segmentNumber < firstSegment || segmentNumber > lastSegment) return@forEach
      val segmentStartUs = periodStartUs + segmentIndex.getTimeUs(segmentNumber)
      val segmentDurationUs: Long = segmentIndex.getDurationUs(segmentNumber, periodDurationUs)
      val segmentUrl = segmentIndex.getSegmentUrl(segmentNumber).resolveUriString(baseUrl)
      val tileDurationUs = segmentDurationUs / tileFormat.tiles
      // This is the offset within the segment. For example, a 10 s segment with a 3x2 grid gives
      // 1,666,666 us tiles, so a position 4 s in yields tile 2, which is row 0, column 2, with x =
      // 2 * tileWidth.
      val tileNumber = ((positionUs + periodStartUs - segmentStartUs) / tileDurationUs).toInt()
      val tileRow = tileNumber / tileFormat.columns
      val tileColumn = tileNumber % tileFormat.columns
      val tileStartUs = segmentStartUs + tileNumber * tileDurationUs

      // Later periods or representations covering the same position overwrite an earlier entry.
      outputThumbnails[index] =
        Thumbnail.Builder()
          .apply {
            url = URI(segmentUrl)
            this@apply.mimeType = mimeType
            start = tileStartUs.toDoubleMs()
            end = (tileStartUs + tileDurationUs).toDoubleMs()
            width = tileWidth
            height = tileHeight
            x = tileColumn * tileWidth
            y = tileRow * tileHeight
            this.imageWidth = imageWidth
            this.imageHeight = imageHeight
          }
          .build()
    }
  }

  private fun getThumbnailsInternal(positions: DoubleArray): Array<Thumbnail?> {
    val outputThumbnails = arrayOfNulls<Thumbnail>(positions.size)
    (0 until dashManifest.periodCount).forEach { periodIndex ->
      val period = dashManifest.getPeriod(periodIndex)
      val periodStartUs = Util.msToUs(period.startMs)
      val periodDurationUs = dashManifest.getPeriodDurationUs(periodIndex)
      period.adaptationSets.forEach { adaptationSet ->
        if (adaptationSet.type == C.TRACK_TYPE_IMAGE)
          adaptationSet.representations.forEach { representation ->
            addRepresentedPeriod(
              positions,
              outputThumbnails,
              periodStartUs,
              periodDurationUs,
              representation,
            )
          }
      }
    }
    return outputThumbnails
  }

  override fun release() {}

  /**
   * Converts microseconds to fractional milliseconds.
   */
  private fun Long.toDoubleMs() = this / 1e3

  /**
   * Nothing is preloaded for live manifests; tiles are resolved on each call.
   */
  override suspend fun getImagesToPreload() = emptyList<URI>()

  override suspend fun getThumbnails(positions: DoubleArray) = getThumbnailsInternal(positions)
}
