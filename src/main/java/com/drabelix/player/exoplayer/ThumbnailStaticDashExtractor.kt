/*
 * Builds a fixed list of thumbnails from a DASH manifest by turning every segment of each image
 * representation into one thumbnail per tile of its grid. build walks each period, works out the
 * period's start and duration in microseconds, and passes every representation of each image
 * adaptation set to addRepresentedPeriod. addRepresentedPeriod appends to the one mutable list
 * shared across all periods, so thumbnails keep manifest order. A representation with no tile
 * format, base URL or segment index adds nothing.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.Representation
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.Thumbnail
import com.drabelix.player.base.impl.ThumbnailPropertyBase
import com.drabelix.player.base.impl.ThumbnailPropertyStatic
import java.net.URI

object ThumbnailStaticDashExtractor {
    fun build(dashManifest: DashManifest): ThumbnailPropertyBase {
        val outputThumbnails = mutableListOf<Thumbnail>()
        var periodStartUs: Long
        var periodDurationUs: Long
        for (periodIndex in 0 until dashManifest.periodCount) {
            val period = dashManifest.getPeriod(periodIndex)
            periodStartUs = Util.msToUs(period.startMs)
            periodDurationUs = dashManifest.getPeriodDurationUs(periodIndex)
            for (adaptationSet in period.adaptationSets) {
                if (adaptationSet.type != C.TRACK_TYPE_IMAGE) continue
                for (representation in adaptationSet.representations) {
                    addRepresentedPeriod(
                        outputThumbnails, periodStartUs, periodDurationUs, representation
                    )
                }
            }
        }
        return ThumbnailPropertyStatic(outputThumbnails)
    }

    private fun addRepresentedPeriod(
        outputThumbnails: MutableList<Thumbnail>,
        periodStartUs: Long,
        periodDurationUs: Long,
        dashRepresentation: Representation
    ) {
        // Each early return skips this representation without touching the output list.
        val tileFormat = ThumbnailDashTileFormat.extract(dashRepresentation) ?: return

        val samplePrototypeUrl =
            dashRepresentation.baseUrls.firstOrNull()?.url ?: return

        val segmentIndex = dashRepresentation.index ?: return

        // The current wall-clock time bounds the available segments, so a live manifest yields
        // only segments published by now.
        val timeUs = Util.msToUs(System.currentTimeMillis())
        val mimeType = MimeType.parse(dashRepresentation.format.containerMimeType)
        // Integer division: a 1024-pixel-wide image with 4 columns gives 256-pixel tiles, and any
        // remainder pixels are dropped.
        val tileWidth = dashRepresentation.format.width / tileFormat.columns
        val tileHeight = dashRepresentation.format.height / tileFormat.rows

        // Every available segment, from the first available number on.
        val firstSegment = segmentIndex.getFirstAvailableSegmentNum(periodDurationUs, timeUs)
        // The range's upper end is exclusive, and an available count of zero adds no thumbnails.
        for (sequence in
        firstSegment until firstSegment + segmentIndex.getAvailableSegmentCount(periodDurationUs, timeUs)
        ) {
            // Segment times are relative to their period, so the period start makes them absolute.
            val segmentTimeUs = periodStartUs + segmentIndex.getTimeUs(sequence)
            val segmentDurationUs = segmentIndex.getDurationUs(sequence, periodDurationUs)
            val segmentUri =
                segmentIndex.getSegmentUrl(sequence).resolveUriString(samplePrototypeUrl)

            // Example: a 60 s segment with 2 rows, 3 columns and tiles of 6 gives 30 s per row and
            // 10 s per tile, so row 1, column 2 starts 50 s into the segment.
            val rowDurationUs = segmentDurationUs / tileFormat.rows
            val tileDurationUs = segmentDurationUs / tileFormat.tiles

            for (rowCount in 0 until tileFormat.rows) {
                val rowStartUs = segmentTimeUs + rowCount * rowDurationUs
                for (columnCount in 0 until tileFormat.columns) {
                    val tileStartUs = rowStartUs + columnCount * tileDurationUs
                    outputThumbnails.add(
                        Thumbnail.Builder().apply {
                            // Throws URISyntaxException if the resolved segment URL is not a valid
                            // URI.
                            url = URI(segmentUri)
                            this.mimeType = mimeType
                            start = tileStartUs.toDoubleMs()
                            end = (tileStartUs + tileDurationUs).toDoubleMs()
                            width = tileWidth
                            height = tileHeight
                            // x and y are pixel offsets of this tile inside the segment's grid
                            // image.
                            x = columnCount * tileWidth
                            y = rowCount * tileHeight
                        }.build()
                    )
                }
            }
        }
    }

    /**
     * Converts microseconds to milliseconds with fractions kept, so 1500 becomes 1.5.
     */
    private fun Long.toDoubleMs() = this.toDouble() / 1000
}
