/*
 * Builds ExoPlayer media sources whose format (HLS, DASH or progressive) is chosen only when the
 * source is prepared, by opening the item's URI and checking the Content-Type header and, failing
 * that, the first bytes of the body. createMediaSource returns a lazy AutoMediaSource, and its
 * prepareSource picks a concrete factory and applies the settings stored by the setters. It then
 * creates the real delegate source, replays the queued listener and release calls on it, and
 * forwards prepare. The chosen factory is stored in the outer class, so every AutoMediaSource made
 * by one factory writes to and reads from the same field.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import android.os.Handler
import com.calletro.util.APLogger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.PlayerId
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.source.MediaPeriod
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSource.MediaPeriodId
import com.google.android.exoplayer2.source.MediaSource.MediaSourceCaller
import com.google.android.exoplayer2.source.MediaSourceEventListener
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.TransferListener
import java.nio.charset.Charset

class AutoStreamFactory(private val httpDataSourceFactory: HttpDataSource.Factory) : MediaSource.Factory {
    companion object {
        const val TAG = "AutoStreamFactory"

        // We will peek the stream to determine the format if we don't have a content type
        const val PEEK_SIZE = 256 // 256 bytes should be enough to determine the format
    }

    private var drmSessionManagerProvider: DrmSessionManagerProvider? = null
    /**
     * Assigned by each prepareSource and read right after it there; it is shared by all sources
     * from this factory, so it holds whichever format was detected last.
     */
    private lateinit var factory: MediaSource.Factory
    /**
     * These values are stored by the setters and read only in prepareSource, so a value set after
     * createMediaSource still applies if it is set before the source is prepared.
     */
    private var customCacheKey: String? = null
    private var drmSessionManager: DrmSessionManager? = null
    private var loadErrorHandlingPolicy: LoadErrorHandlingPolicy? = null
    private var dataSourceFactoryOverride: HttpDataSource.Factory? = null
    /**
     * Resolved on every access, so an override replaces the constructor factory for all later
     * probes and created factories, and passing null to the override setter restores the
     * constructor one.
     */
    private val dataSourceFactory: HttpDataSource.Factory
        get() = dataSourceFactoryOverride ?: httpDataSourceFactory

    /**
     * Proxy source that cannot know its delegate until prepareSource has fetched the stream.
     * Listener and release calls that arrive earlier are queued, while the other forwarding
     * methods simply do nothing.
     */
    inner class AutoMediaSource(private val mediaItem: MediaItem) : MediaSource {
        // Queue of pending actions until the delegate is created
        private val pendingActions = mutableListOf<() -> Unit>()
        private var delegate: MediaSource? = null

        /**
         * Runs block now when the delegate exists, otherwise stores it; prepareSource replays the
         * list once, in arrival order, right after it creates the delegate.
         */
        private fun runOrQueue(block: () -> Unit) {
            if (delegate == null) {
                pendingActions.add(block)
            } else {
                block()
            }
        }

        /**
         * Reads at most PEEK_SIZE bytes from the already opened source and looks for the HLS
         * playlist tag or the DASH manifest root element in them. Any other content, and any
         * exception, falls back to a progressive factory, so this method does not throw.
         */
        private fun peekStreamFormat(length: Int, source: HttpDataSource): MediaSource.Factory {
            try {
                // AutoDetect the format from the stream based on its content
                val peekSize = if (length < 0) PEEK_SIZE else length.coerceAtMost(PEEK_SIZE)

                val buffer = ByteArray(peekSize)
                // A single read may return fewer bytes than requested; the unfilled slots stay
                // zero and become part of the decoded string.
                source.read(buffer, 0, buffer.size)

                // Both markers searched below are plain ASCII text, so decoding with the default
                // charset can find them.
                val content = String(buffer, Charset.defaultCharset())

                return when {
                    content.contains("#EXTM3U", ignoreCase = true) -> {
                        // We've found HLS stream
                        HlsMediaSource.Factory(dataSourceFactory)
                    }
                    content.contains("<MPD", ignoreCase = true) -> {
                        // We've found DASH stream
                        DashMediaSource.Factory(dataSourceFactory)
                    }
                    else -> {
                        APLogger.error(TAG, "Could not determine stream format, falling back to ProgressiveMediaSource")
                        // Assume MP4
                        ProgressiveMediaSource.Factory(dataSourceFactory)
                    }
                }
            } catch (e: Exception) {
                // Fall back to ProgressiveMediaSource
                APLogger.error(TAG, "Error while peeking the stream, falling back to ProgressiveMediaSource", e)
                return ProgressiveMediaSource.Factory(dataSourceFactory)
            }
        }

        override fun prepareSource(
            caller: MediaSourceCaller,
            mediaTransferListener: TransferListener?,
            playerId: PlayerId
        ) {
            // Opens the URI on the calling thread and waits for the response, so preparing does
            // network I/O before any delegate exists.
            dataSourceFactory.createDataSource().apply {
                try {
                    mediaItem.localConfiguration?.uri?.let { uri ->
                        val dataSpec = DataSpec.Builder()
                            .setUri(uri)
                            .build()

                        // open returns a Long; C.LENGTH_UNSET (-1) stays -1 after toInt, which
                        // peekStreamFormat treats as unknown length.
                        val length = open(dataSpec).toInt()

                        // Only the first Content-Type value is used; a value that matches none of
                        // the substrings below, such as video/mp4, falls through to peeking.
                        factory = responseHeaders["Content-Type"]?.firstOrNull().let { contentType ->
                            when {
                                contentType.isNullOrEmpty() -> {
                                    // Content type was not found, we will peek the stream
                                    APLogger.error(TAG, "Could not determine stream format $uri, peeking the stream")
                                    // Peeks through this same opened source, before the finally
                                    // block closes it.
                                    peekStreamFormat(length, this)
                                }
                                contentType.contains("x-mpegurl") -> {
                                    HlsMediaSource.Factory(dataSourceFactory)
                                }

                                contentType.contains("application/vnd.apple.mpegurl") -> {
                                    HlsMediaSource.Factory(dataSourceFactory)
                                }

                                contentType.contains("dash+xml") -> {
                                    DashMediaSource.Factory(dataSourceFactory)
                                }

                                else -> {
                                    APLogger.error(TAG, "Content-Type $contentType is not explicitly handled, peeking the stream")
                                    peekStreamFormat(length, this)
                                }
                            }
                        }
                    }
                } finally { // Ensure we close the data source
                    // Runs even when open or the peek throws, so the connection is released; an
                    // exception from open still propagates out of prepareSource.
                    close()
                }
            }

            // Local copy of the shared field, so the settings below and the delegate use the
            // factory that was just chosen.
            val factory = this@AutoStreamFactory.factory

            // Apply pending setters
            val item = customCacheKey?.let { key -> mediaItem.buildUpon().setCustomCacheKey(key).build() } ?: mediaItem
            drmSessionManager?.let { manager -> factory.setDrmSessionManagerProvider { manager } }
            // Applied after the manager wrapper, so when both setters were used the provider
            // replaces the manager on this factory.
            drmSessionManagerProvider?.let { provider -> factory.setDrmSessionManagerProvider(provider) }
            loadErrorHandlingPolicy?.let { policy -> factory.setLoadErrorHandlingPolicy(policy) }

            // Instantiate the delegate for the media item
            delegate = factory.createMediaSource(item)

            // Apply any pending actions
            pendingActions.forEach { action -> action() }
            // From now on delegate is set, so runOrQueue runs blocks directly instead of adding to
            // this list.
            pendingActions.clear()

            // Continue preparing the source
            delegate?.prepareSource(caller, mediaTransferListener, playerId)
        }

        override fun releaseSource(caller: MediaSourceCaller) = runOrQueue {
            delegate?.releaseSource(caller)
        }

        override fun addEventListener(handler: Handler, eventListener: MediaSourceEventListener) = runOrQueue {
            delegate?.addEventListener(handler, eventListener)
        }

        override fun removeEventListener(eventListener: MediaSourceEventListener) = runOrQueue {
            delegate?.removeEventListener(eventListener)
        }

        /**
         * Unlike the listener methods, releasePeriod, enable, disable and
         * maybeThrowSourceInfoRefreshError are not queued, and before prepareSource they do
         * nothing.
         */
        override fun releasePeriod(mediaPeriod: MediaPeriod) {
            delegate?.releasePeriod(mediaPeriod)
        }

        /**
         * Keeps the interface default, so no timeline is offered before the delegate prepares.
         */
        override fun getInitialTimeline(): Timeline? {
            return super.getInitialTimeline()
        }

        override fun getMediaItem(): MediaItem {
            return mediaItem
        }

        /**
         * Precondition: prepareSource has completed; otherwise the !! throws NullPointerException.
         */
        override fun createPeriod(
            id: MediaPeriodId,
            allocator: Allocator,
            startPositionUs: Long
        ): MediaPeriod {
            // Should always be set by now
            return delegate!!.createPeriod(id, allocator, startPositionUs)
        }

        override fun enable(caller: MediaSourceCaller) {
            delegate?.enable(caller)
        }

        override fun disable(caller: MediaSourceCaller) {
            delegate?.disable(caller)
        }

        /**
         * Keeps the interface default instead of asking the delegate.
         */
        override fun isSingleWindow(): Boolean {
            return super.isSingleWindow()
        }

        override fun addDrmEventListener(handler: Handler, eventListener: DrmSessionEventListener) = runOrQueue {
            delegate?.addDrmEventListener(handler, eventListener)
        }

        override fun removeDrmEventListener(eventListener: DrmSessionEventListener) = runOrQueue {
            delegate?.removeDrmEventListener(eventListener)
        }

        override fun maybeThrowSourceInfoRefreshError() {
            delegate?.maybeThrowSourceInfoRefreshError()
        }
    }

    /**
     * Declares HLS, DASH and other content, matching the three factories prepareSource may pick.
     */
    override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS, C.CONTENT_TYPE_DASH, C.CONTENT_TYPE_OTHER)

    /**
     * No I/O happens here; format detection waits until AutoMediaSource.prepareSource.
     */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        return AutoMediaSource(mediaItem)
    }

    /**
     * Each setter only stores its value and returns this for chaining; the values are used in
     * prepareSource.
     */
    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy
        return this
    }

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        this.drmSessionManagerProvider = drmSessionManagerProvider

        return this
    }

    fun setDataSourceFactoryOverride(dataSourceFactory: HttpDataSource.Factory?): MediaSource.Factory {
        dataSourceFactoryOverride = dataSourceFactory

        return this
    }

    /**
     * Wrapped in a provider that returns this same manager for every item.
     */
    fun setDrmSessionManager(drmSessionManager: DrmSessionManager?): MediaSource.Factory {
        this.drmSessionManager = drmSessionManager

        return this
    }

    /**
     * Applied to every item created by this factory, so all sources from it share one cache key.
     */
    fun setCustomCacheKey(customCacheKey: String?): MediaSource.Factory {
        this.customCacheKey = customCacheKey

        return this
    }
}
