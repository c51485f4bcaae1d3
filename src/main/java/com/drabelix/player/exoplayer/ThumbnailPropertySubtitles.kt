/*
 * Turns a subtitle file whose cue texts are image URLs, optionally with an xywh fragment, into a
 * fixed list of thumbnails with start and end times in milliseconds. Loading is lazy: the first
 * call to getImagesToPreload or getThumbnails starts one IO coroutine that downloads the file,
 * picks a MIME type, runs the bytes through an ExoPlayer subtitle decoder and builds the
 * thumbnails, while later calls await that job or reuse its result. Any exception during loading
 * yields ThumbnailPropertyEmpty instead of propagating. The nested Provider builds an instance
 * from the first THUMBNAILS text track of a source, using a data source factory that carries the
 * source's authorization.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.text.SubtitleDecoderFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.Source
import com.drabelix.player.base.SubtitleSrt
import com.drabelix.player.base.SubtitleTtml
import com.drabelix.player.base.SubtitleVtt
import com.drabelix.player.base.Thumbnail
import com.drabelix.player.base.TrackKind
import com.drabelix.player.base.impl.ThumbnailPropertyBase
import com.drabelix.player.base.impl.ThumbnailPropertyEmpty
import com.drabelix.player.base.impl.ThumbnailPropertyProvider
import com.drabelix.player.base.impl.ThumbnailPropertyStatic

import java.net.URI
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

import okhttp3.internal.closeQuietly

/**
 * Reads thumbnails from subtitles, for example:
 * ```
 * WEBVTT
 *
 * 00:00.000 --> 00:10.000
 * thumbnails.jpg#xywh=0,0,250,140
 *
 * 00:10.000 --> 00:20.000
 * thumbnails.jpg#xywh=0,140,250,140
 * ```
 */
internal class ThumbnailPropertySubtitles(
    private val uri: URI,
    private val mimeType: MimeType?,
    private val dataSourceFactory: DataSource.Factory,
    private val decoderFactory: SubtitleDecoderFactory,
) : ThumbnailPropertyBase {

    /**
     * Result of load once the job has finished; both queries delegate to it.
     */
    private var loadedData: ThumbnailPropertyBase? = null
    /**
     * Pending load job, kept so later callers await it instead of starting another download.
     */
    private var task: Deferred<ThumbnailPropertyBase>? = null

    /**
     * Returns the cached result if present, otherwise awaits the stored job or starts one on
     * Dispatchers.IO and stores it before awaiting.
     */
    private suspend fun ensureLoadedData() = loadedData
        ?: (task ?: CoroutineScope(Dispatchers.IO).async {
            load()
                .also {
                    loadedData = it
                }
        }.also { task = it })
            .await()

    /**
     * Util.usToMs divides by 1000 as a Long, so 10,000,500 µs becomes 10000.0 and sub-millisecond
     * parts are dropped.
     */
    private fun getPresentationTime(positionUs: Long): Double = Util.usToMs(positionUs)
        .toDouble()

    /**
     * Uses the first Content-Type value, looked up by that exact key, unless it is a generic plain
     * or binary type that says nothing about the subtitle format; those give null so the URI
     * suffix is tried next.
     */
    private fun inferMimeTypeFromHeaders(responseHeaders: Map<String, List<String>>): MimeType? = responseHeaders["Content-Type"]
        ?.firstOrNull()
        ?.takeIf { value ->
            value != "text/plain"
                    && value != "application/octet-stream"
                    && value != "binary/octet-stream"
        }
        ?.let(MimeType::parse)

    /**
     * .xml is treated as TTML; any other suffix gives null, and the decoder is then asked about
     * MimeTypes.TEXT_UNKNOWN.
     */
    private fun inferMimeTypeFromUri(uri: URI): MimeType? = when {
        uri.path.endsWith(".vtt") -> SubtitleVtt.mimeType
        uri.path.endsWith(".srt") -> SubtitleSrt.mimeType
        uri.path.endsWith(".ttml") || uri.path.endsWith(".xml") -> SubtitleTtml.mimeType
        else -> null
    }

    private fun load(): ThumbnailPropertyBase {
        try {
            val images = mutableListOf<Thumbnail>()
            val baseUrl = uri.toURL()

            val dataSpec = DataSpec.Builder().setUri(uri.toUri()).setFlags(DataSpec.FLAG_ALLOW_GZIP).build()
            val dataSource = dataSourceFactory.createDataSource()
            // The stream is opened before reading response headers, since the data source only has
            // headers after opening.
            val dataSourceInputStream = DataSourceInputStream(dataSource, dataSpec).also(DataSourceInputStream::open)

            // Priority: the track's declared type, then the response header, then the path suffix.
            val mimeType = mimeType
                ?: dataSource
                    .getResponseHeaders()
                    .let(::inferMimeTypeFromHeaders)
                ?: inferMimeTypeFromUri(uri)

            // The whole body is held in memory and the stream closed before decoding starts.
            var data: ByteArray? = Util.toByteArray(dataSourceInputStream)
            dataSourceInputStream.closeQuietly()

            val mimeTypeString = mimeType?.toString() ?: MimeTypes.TEXT_UNKNOWN
            val format = Format.Builder().setSampleMimeType(mimeTypeString).setRoleFlags(C.ROLE_FLAG_TRICK_PLAY).setId("thumbnails").build()
            // An unsupported type throws here and is turned into an empty result by the catch
            // below.
            if (!decoderFactory.supportsFormat(format)) {
                throw IllegalArgumentException("Unsupported format $mimeType")
            }

            val decoder = decoderFactory.createDecoder(format)

            // -1 until the first event, so a cue that starts at zero is kept.
            var previousPositionUs = -1L
            var current: Thumbnail.Builder? = null
            var ended = false
            var inputEnded = false
            // Each pass drains at most one output buffer, then feeds at most one input buffer,
            // until an end-of-stream output arrives.
            while (!ended) {
                decoder.setPositionUs(previousPositionUs)

                decoder
                    .dequeueOutputBuffer()
                    ?.let {
                        // Closes any still-open thumbnail at the last handled event time, then
                        // stops the loop.
                        if (it.isEndOfStream) {
                            current?.let { prev ->
                                prev.end = getPresentationTime(previousPositionUs)
                                images += prev.build()
                            }
                            current = null
                            ended = true
                        } else {
                            // Event times are cue starts and ends; the first non-empty cue at each
                            // time names the image shown until the next event. With events at 0,
                            // 10 s and 20 s, the 10 s event closes the first thumbnail with end
                            // 10000.0 and opens the second, and the 20 s event closes that one.
                            for (eventTimeIndex in 0 until it.eventTimeCount) {
                                val positionUs = it.getEventTime(eventTimeIndex)
                                // Event times equal to the last handled position are skipped, so a
                                // cue already closed at that time is not emitted twice.
                                if (positionUs == previousPositionUs) {
                                    continue
                                }

                                val url = it
                                    .getCues(positionUs)
                                    .firstOrNull { cue -> !cue.text.isNullOrEmpty() }
                                    ?.text
                                    ?.toString()

                                current?.let { prev ->
                                    prev.end = getPresentationTime(positionUs)
                                    images += prev.build()
                                }
                                // If no cue has text at this time, current stays null and no
                                // thumbnail covers the span until the next event.
                                current = url
                                    ?.let { parseCue(positionUs, baseUrl, it) }

                                previousPositionUs = positionUs
                            }
                        }
                        // The output buffer goes back to the decoder once all its events are read.
                        it.release()
                    }

                if (!inputEnded) {
                    decoder
                        .dequeueInputBuffer()
                        ?.let {
                            // The first free input buffer gets the entire file as a single
                            // key-frame sample at time 0; the next one gets only the end-of-stream
                            // flag.
                            if (data != null) {
                                it.timeUs = 0
                                it.addFlag(C.BUFFER_FLAG_KEY_FRAME)
                                it.ensureSpaceForWrite(data.size)
                                it.data?.put(data, 0, data.size)
                                it.flip()
                                decoder.queueInputBuffer(it)

                                data = null
                            } else {
                                it.timeUs = 0
                                it.addFlag(C.BUFFER_FLAG_END_OF_STREAM)
                                it.flip()
                                decoder.queueInputBuffer(it)

                                inputEnded = true
                            }
                        }
                }
            }

            decoder.release()

            // Thumbnails are passed on in decoder event order.
            return ThumbnailPropertyStatic(images)
        } catch (e: Exception) {
            // Any failure, including a malformed xywh value, ends in the empty property.
            logger.e("Failed to load thumbnails from $uri", e)
            return ThumbnailPropertyEmpty
        }
    }

    /**
     * Resolves the cue text against the subtitle URL, so "thumbnails.jpg#xywh=0,140,250,140"
     * yields the sibling thumbnails.jpg with x 0, y 140, width 250 and height 140. Fragment
     * parameters are split on "&"; missing numbers stay null, and a non-integer value throws
     * NumberFormatException out to load's catch.
     */
    private fun parseCue(startPositionUs: Long, referenceUrl: URL, cue: CharSequence?): Thumbnail.Builder? {
        val cueString = cue?.toString()
        if (cueString.isNullOrEmpty()) {
            return null
        }

        return Thumbnail.Builder().apply {
            val url = URL(referenceUrl, cueString)
            // The fragment is dropped and the query kept, so the stored URL addresses only the
            // image.
            this.url = URI(url.protocol, url.authority, url.path, url.query, null)
            this.start = getPresentationTime(startPositionUs)

            url
                .ref
                ?.split("&")
                ?.firstOrNull { it.startsWith("xywh=") }
                ?.removePrefix("xywh=")
                ?.split(",")
                ?.map(String::toInt)
                ?.let {
                    x = it.getOrNull(0)
                    y = it.getOrNull(1)
                    width = it.getOrNull(2)
                    height = it.getOrNull(3)
                }
        }
    }

    /**
     * Suspends until the subtitle file has been loaded.
     */
    override suspend fun getImagesToPreload(): Collection<URI> = ensureLoadedData()
        .getImagesToPreload()

    override suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?> = ensureLoadedData()
        .getThumbnails(positions)

    /**
     * Cancels a load that is still running and releases the result if one exists.
     */
    override fun release() {
        task?.cancel()
        loadedData?.release()
    }

    internal class Provider(
        private val authorizedDataSourceProvider: AuthorizedDataSourceProvider,
        private val decoderFactory: SubtitleDecoderFactory,
    ) : ThumbnailPropertyProvider {
        /**
         * Returns null when the source has no THUMBNAILS text track or that track has no URL.
         */
        override fun build(source: Source): ThumbnailPropertyBase? {
            val track = source
                .textTracks
                .firstOrNull { it.kind == TrackKind.THUMBNAILS }
                ?: return null
            val url = track.url ?: return null
            val dataSourceFactory = authorizedDataSourceProvider.buildDataSourceFactory(source.authorization)
            return ThumbnailPropertySubtitles(url, track.mimeType, dataSourceFactory, decoderFactory)
        }
    }
}
