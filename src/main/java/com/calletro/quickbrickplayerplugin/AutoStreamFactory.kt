/*
 * Picks a source factory for each media item when the item is prepared. It opens the item's URI
 * through the given HTTP data source factory and matches the first Content-Type header against HLS
 * and DASH types; if that fails, it peeks at up to 256 bytes of the body. The outer factory only
 * records optional DRM and load-error settings through chained setters, and it returns one
 * AutoMediaSource wrapper per item. Each wrapper queues listener registrations until its
 * two-argument a(caller, transferListener) builds the real source, applies the recorded settings,
 * replays the queue and delegates preparation. Settings changed after a wrapper is prepared do not
 * reach that wrapper, and every wrapper writes its chosen factory to one shared field.
 */
package com.calletro.quickbrickplayerplugin

import android.os.Handler
import com.calletro.util.APLogger
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import g.f.a.b.d2.b0
import g.f.a.b.d2.d0
import g.f.a.b.d2.f0
import g.f.a.b.d2.j0
import g.f.a.b.d2.z
import g.f.a.b.h2.a0
import g.f.a.b.h2.e_2
import g.f.a.b.h2.m_2
import g.f.a.b.h2.w
import g.f.a.b.s0
import g.f.a.b.w1.r
import g.f.a.b.w1.t
import java.nio.charset.Charset

class AutoStreamFactory(private val httpDataSourceFactory: HttpDataSource.a) : f0 {

    /**
     * Each wrapper's preparation overwrites this field; reading it before any preparation throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var factory: f0
    /**
     * These stored settings stay null until set, and only the non-null ones are forwarded to the
     * chosen factory.
     */
    private var userAgent: String? = null
    private var drmSessionManager: t? = null
    private var loadErrorHandlingPolicy: w? = null
    private var drmHttpDataSourceFactory: HttpDataSource.b? = null

    // DASH (0), HLS (2) and other (3) content types
    override fun getSupportedTypes(): IntArray =
            intArrayOf(0, 2, 3)

    override fun setDrmUserAgent(userAgent: String?): f0 {
        this.userAgent = userAgent

        return this
    }

    override fun a(drmHttpDataSourceFactory: HttpDataSource.b?): f0 {
        this.drmHttpDataSourceFactory = drmHttpDataSourceFactory

        return this
    }

    override fun a(loadErrorHandlingPolicy: w?): f0 {
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy

        return this
    }

    override fun a(drmSessionManager: t?): f0 {
        this.drmSessionManager = drmSessionManager

        return this
    }

    override fun a(mediaItem: s0): b0 =
            AutoMediaSource(mediaItem)

    inner class AutoMediaSource(private val mediaItem: s0) : b0 {

        // This stays null until preparation, so earlier listener calls are queued and lifecycle
        // calls are ignored.
        private var source: b0? = null

        // Queued actions run once, in the order they were added, when the source is created.
        private val pendingActions = mutableListOf<() -> Unit>()

        // Queues the action until the underlying source has been created
        private fun runWhenReady(action: () -> Unit) {
            if (source == null) {
                pendingActions += action
            } else {
                action()
            }
        }

        override fun getMediaItem(): s0 = mediaItem

        override fun a(caller: b0.b) = runWhenReady { source?.a(caller) }

        override fun a(handler: Handler, eventListener: r) =
                runWhenReady { source?.a(handler, eventListener) }

        override fun a(handler: Handler, eventListener: d0) =
                runWhenReady { source?.a(handler, eventListener) }

        override fun a(eventListener: d0) = runWhenReady { source?.a(eventListener) }

        override fun a(caller: b0.b, transferListener: a0?) {
            val dataSource = httpDataSourceFactory.createDataSource()

            try {
                // The non-null assertion throws NullPointerException if the media item's b is
                // null.
                val uri = mediaItem.b!!.a

                val dataSpecBuilder = m_2.b()
                dataSpecBuilder.a(uri)
                val dataSpec = dataSpecBuilder.a()

                // The returned long is cut to Int and passed to peekFactory, which treats a
                // negative value as unknown.
                val length = dataSource.a(dataSpec).toInt()
                val contentType = dataSource.responseHeaders["Content-Type"]?.getOrNull(0)
                // Content-Type matching is case-sensitive, so "application/x-mpegURL" fails both
                // HLS checks and the stream is peeked instead.
                val factory = when {
                    contentType.isNullOrEmpty() -> {
                        APLogger.error(
                                "AutoStreamFactory",
                                "Could not determine stream format $uri, peeking the stream"
                        )
                        peekFactory(length, dataSource)
                    }
                    contentType.contains("x-mpegurl") -> HlsMediaSource.Factory(
                            httpDataSourceFactory)
                    contentType.contains("application/vnd.apple.mpegurl") -> HlsMediaSource.Factory(
                            httpDataSourceFactory)
                    contentType.contains("dash+xml") -> DashMediaSource.Factory(
                            httpDataSourceFactory)
                    else -> {
                        APLogger.error(
                                "AutoStreamFactory",
                                "Content-Type $contentType is not explicitly handled, peeking the stream"
                        )
                        peekFactory(length, dataSource)
                    }
                }
                // The choice is stored on the outer factory so the settings below apply to it; if
                // anything above throws, finally still closes the connection and the exception
                // propagates.
                this@AutoStreamFactory.factory = factory
            } finally {
                dataSource.close()
            }

            userAgent?.let { factory.setDrmUserAgent(userAgent) }
            drmSessionManager?.let { factory.a(drmSessionManager) }
            loadErrorHandlingPolicy?.let { factory.a(loadErrorHandlingPolicy) }
            drmHttpDataSourceFactory?.let { factory.a(drmHttpDataSourceFactory) }
            source = factory.a(mediaItem)

            // Registrations queued before the source existed are replayed now, and the list is
            // cleared so none of them runs twice.
            pendingActions.forEach { it() }
            pendingActions.clear()

            // The source was assigned just above, so this assertion holds.
            source!!.a(caller, transferListener)
        }

        // Before preparation these calls do nothing because source is null.
        override fun b(caller: b0.b) {
            source?.b(caller)
        }

        override fun c(caller: b0.b) {
            source?.c(caller)
        }

        override fun maybeThrowSourceInfoRefreshError() {
            source?.maybeThrowSourceInfoRefreshError()
        }

        // Reads the start of the stream to detect HLS or DASH content
        fun peekFactory(len: Int, ds: HttpDataSource): f0 {
            return try {
                // For example, a length of 100 reads 100 bytes, a length of 10000 is capped at
                // 256, and a negative length reads 256.
                val size = if (len < 0) 256 else len.coerceAtMost(256)
                val bytes = ByteArray(size)
                // A single read may return fewer bytes than requested; matching then sees what
                // arrived plus the zero-filled rest.
                ds.read(bytes, 0, size)
                val peeked = String(bytes, Charset.defaultCharset())
                when {
                    // These checks ignore case, and HLS is tested before DASH, so a peek
                    // containing both markers is treated as HLS.
                    peeked.contains("#EXTM3U", true) -> HlsMediaSource.Factory(
                            httpDataSourceFactory)
                    peeked.contains("<MPD", true) -> DashMediaSource.Factory(
                            httpDataSourceFactory)
                    else -> {
                        APLogger.error("AutoStreamFactory", "Could not determine stream format, falling back to ProgressiveMediaSource")
                        j0.b(httpDataSourceFactory)
                    }
                }
            } catch (e: Exception) {
                APLogger.error("AutoStreamFactory", "Error while peeking the stream, falling back to ProgressiveMediaSource", e)
                j0.b(httpDataSourceFactory)
            }
        }

        // Unlike the listener methods, these two assert that source is non-null and throw
        // NullPointerException if called before preparation.
        override fun a(mediaPeriod: z) {
            source!!.a(mediaPeriod)
        }

        override fun a(id: b0.a, allocator: e_2, startPositionUs: Long): z =
                source!!.a(id, allocator, startPositionUs)

    }

    companion object

}
