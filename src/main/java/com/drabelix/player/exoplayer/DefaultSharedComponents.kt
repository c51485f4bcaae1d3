/*
 * Builds, on first use, the shared playback infrastructure for an ExoPlayer-based player. This
 * covers an HTTP stack with a process-wide cookie store, data source factories layered over one
 * on-disk download cache, a downloads database, DRM and ad providers, renderers, and a probe of
 * which manifests, codecs, subtitles and DRM schemes the device can play. Almost every member is a
 * `by lazy` property, so reading one builds its dependencies in turn: dataSourceFactory pulls in
 * baseHttpFactory, which installs cookieHandler, and then cache, which opens
 * downloadsDatabaseProvider. Open members let subclasses swap pieces, and buildIsolatedComponents
 * passes this instance to per-player components; destroy releases the cache.
 */
package com.drabelix.player.exoplayer

import android.content.Context
import android.media.MediaDrm
import android.os.Looper
import android.util.DisplayMetrics
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.offline.DownloaderFactory
import com.google.android.exoplayer2.text.SubtitleDecoderFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.Codec
import com.drabelix.player.base.DefaultSourceSerializer
import com.drabelix.player.base.DrmClearKey
import com.drabelix.player.base.DrmPlayready
import com.drabelix.player.base.DrmWidevine
import com.drabelix.player.base.ManifestDash
import com.drabelix.player.base.ManifestHls
import com.drabelix.player.base.ManifestSmoothStreaming
import com.drabelix.player.base.PerformanceTweaks
import com.drabelix.player.base.PlayerNotificationBuilder
import com.drabelix.player.base.SourceSerializer
import com.drabelix.player.base.SubtitleSrt
import com.drabelix.player.base.SubtitleTtml
import com.drabelix.player.base.SubtitleVtt
import com.drabelix.player.base.SupportedFormats
import com.drabelix.player.base.TimeProvider
import com.drabelix.player.base.TimeProviderAndroid
import com.drabelix.player.base.VideoMp4
import com.drabelix.player.base.VideoWebM
import com.drabelix.player.base.impl.ChaptersPropertyProvider
import com.drabelix.player.base.impl.ChaptersPropertyTimeline
import com.drabelix.player.base.impl.ServerAdsManagerComposite
import com.drabelix.player.base.impl.ServerAdsManagerGoogleDai
import com.drabelix.player.base.impl.ServerAdsManagerProvider
import com.drabelix.player.base.impl.ServerAdsManagerTimeline
import com.drabelix.player.base.impl.ThumbnailPropertyBackstage
import com.drabelix.player.base.impl.ThumbnailPropertyProvider
import com.drabelix.player.base.impl.ThumbnailPropertyProviderRegistry
import com.drabelix.player.base.impl.ThumbnailPropertyStreamOne
import java.io.File
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

/**
 * One instance is shared by every player built through buildIsolatedComponents. Kotlin's default
 * lazy is synchronized, so each component is created at most once even if several threads read it
 * first at the same time.
 */
open class DefaultSharedComponents(override val context: Context) : SharedComponents {
    /**
     * Used only to build userAgent; overriding it changes the name that prefixes the User-Agent
     * header.
     */
    open val applicationName: String by lazy { context.packageName }

    /**
     * Util.getUserAgent joins the name with the app's version name, the Android release and the
     * ExoPlayer library version.
     */
    open val userAgent: String by lazy { Util.getUserAgent(context, applicationName) }

    /**
     * getCurrentOrMainLooper returns the looper of the thread that first reads this, or the main
     * looper if that thread has none, so the captured looper depends on where the first access
     * happens.
     */
    override val looper: Looper by lazy { Util.getCurrentOrMainLooper() }

    override val timeProvider: TimeProvider by lazy { TimeProviderAndroid() }

    override val serializer: SourceSerializer by lazy { DefaultSourceSerializer() }

    /**
     * Its transferListener is attached in buildDataSourceFactory to every data source, so both
     * cached and writable reads feed the same bandwidth estimate; the callback passed here does
     * nothing.
     */
    override val bandwidthMeter: BaseBandwidthMeter by lazy {
        @Suppress("LeakingThis")
        ResetableBandwidthMeter(context) {}
    }

    /**
     * Decoder and DRM probing runs once, on first read, and the result is kept for the life of
     * this object.
     */
    override val supportedFormats: SupportedFormats by lazy { buildSupportedFormats() }

    /**
     * Cross-protocol redirects let a request follow an http-to-https redirect or the reverse.
     * Reading cookieHandler here forces it to be created before it is installed.
     */
    open val baseHttpFactory: HttpDataSource.Factory by lazy {
        DefaultHttpDataSource.Factory().setUserAgent(userAgent).setAllowCrossProtocolRedirects(true).also {
            // install the cookie manager as the process-wide default handler
            CookieHandler.setDefault(cookieHandler)
        }
    }

    open val cookieHandler: CookieManager by lazy {
        CookieManager().also {
            // ACCEPT_ORIGINAL_SERVER stores only cookies whose domain matches the host that sent
            // them, so third-party cookies are dropped.
            it.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER)
        }
    }

    open val httpAdapter: AuthorizedDataSpecAdapter.Factory by lazy { DefaultDataSpecAdapterFactory() }

    override val dataSourceFactory: AuthorizedDataSourceProvider by lazy {
        // The provider calls this lambda with an HTTP factory, and the result reads downloaded
        // data from the cache but never writes streamed data into it.
        DefaultAuthorizedDataSourceProvider(baseHttpFactory, httpAdapter) { buildReadOnlyDataSourceFactory(buildDataSourceFactory(it)) }
    }

    override val cacheDataSourceFactory: AuthorizedDataSourceProvider by lazy {
        // This variant writes upstream data into the cache. downloaderFactory uses it, so
        // downloaded media lands where the read-only factory can find it.
        DefaultAuthorizedDataSourceProvider(baseHttpFactory, httpAdapter) { buildWritableDataSourceFactory(buildDataSourceFactory(it)) }
    }

    override val mainSourceProvider: MediaSourceFactoryProvider by lazy { DefaultMediaSourceFactoryProvider() }

    override val downloadsDatabaseProvider: DatabaseProvider by lazy { StandaloneDatabaseProvider(context) }

    open val cache: Cache by lazy {
        // getExternalFilesDir returns null when shared storage is unavailable, and the app-private
        // files directory is used instead.
        val path = context.getExternalFilesDir(null) ?: context.filesDir
        val directory = File(path, "downloads")
        // NoOpCacheEvictor never removes anything, so the cache grows until content is deleted
        // explicitly. A SimpleCache locks its directory, so a second one on the same folder fails
        // until this one is released in destroy.
        SimpleCache(directory, NoOpCacheEvictor(), downloadsDatabaseProvider)
    }

    override val downloaderFactory: DownloaderFactory by lazy { SourceDownloaderFactory(serializer, cacheDataSourceFactory) }

    override val drmProvider: DrmSessionManagerProvider by lazy { DefaultDrmSessionManagerProvider() }

    /**
     * The three flags are read only inside lazy initializers, so an override must return a stable
     * value before the ad providers are first read; later changes are not seen.
     */
    open val useVasterEngine: Boolean
        get() = false

    open val playAdsBeforeStart: Boolean
        get() = false

    open val useNativeSsai: Boolean
        get() = false

    override val clientAdsLoaderProvider: ClientAdsLoaderProvider by lazy { DefaultClientAdsLoaderProvider(context, timeProvider, useVasterEngine, playAdsBeforeStart) }

    /**
     * Exactly one of the two server-side ad loaders is created, depending on useNativeSsai.
     */
    override val serverAdsLoaderProvider: ServerAdsLoaderProvider by lazy { if (useNativeSsai) NativeServerAdsLoaderProvider(context) else DefaultServerAdsLoaderProvider() }

    override val serverAdsManagerProvider: ServerAdsManagerProvider by lazy {
        // When useNativeSsai is true, the composite is left with no providers; otherwise Google
        // DAI is added before the timeline provider.
        ServerAdsManagerComposite.Provider().apply {
            if (!useNativeSsai) {
                add(ServerAdsManagerGoogleDai.Provider(context))
                add(ServerAdsManagerTimeline.Provider())
            }
        }
    }

    open val mediaCodecSelector: MediaCodecSelector by lazy { DefaultMediaCodecSelector() }

    override val renderersFactory: RenderersFactory by lazy {
        DefaultRenderersFactory(context).apply {
            // With extension renderers off, only platform MediaCodec-based renderers are created,
            // chosen through mediaCodecSelector.
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)
            setMediaCodecSelector(mediaCodecSelector)
            // This turns on asynchronous MediaCodec buffer queueing on every API level, rather
            // than only where ExoPlayer enables it by default.
            forceEnableMediaCodecAsynchronousQueueing()
        }
    }

    override val performanceTweaks: PerformanceTweaks by lazy { PerformanceTweaks.DEFAULT }

    override val backgroundNotification: PlayerNotificationBuilder by lazy { PlayerNotificationBuilder(context) }

    override val chaptersProvider: ChaptersPropertyProvider by lazy { ChaptersPropertyTimeline.Provider() }

    override val thumbnailProvider: ThumbnailPropertyProvider by lazy {
        // All three thumbnail sources and the offline wrapper use the read-only dataSourceFactory,
        // so they can use downloaded files but never add to the cache.
        ThumbnailPropertyProviderOffline(
            ThumbnailPropertyProviderRegistry(
                ThumbnailPropertySubtitles.Provider(dataSourceFactory, SubtitleDecoderFactory.DEFAULT),
                ThumbnailPropertyBackstage.Provider,
                ThumbnailPropertyStreamOne.Provider
            ),
            dataSourceFactory
        )
    }

    /**
     * Each call asks the platform MediaDrm whether the scheme UUID is supported.
     * buildSupportedFormats calls the PlayReady check twice, once for DASH and once for
     * SmoothStreaming.
     */
    protected fun isWidevineSupported() = MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID)

    protected fun isPlayReadySupported() = MediaDrm.isCryptoSchemeSupported(C.PLAYREADY_UUID)

    protected fun isClearKeySupported() = MediaDrm.isCryptoSchemeSupported(C.CLEARKEY_UUID)

    /**
     * Returns one fixed provider name, which buildSupportedFormats adds to the DASH Widevine
     * registration; override to change the list.
     */
    open fun buildWidevineProviders(): List<String> {
        return listOf("comcast")
    }

    /**
     * Empty by default, so PlayReady is registered for DASH and SmoothStreaming with no providers
     * unless a subclass adds some.
     */
    open fun buildPlayreadyProviders(): List<String> {
        return listOf()
    }

    /**
     * DefaultDataSource serves file, asset and content URIs itself and hands http(s) URIs to
     * httpFactory.
     */
    open fun buildDataSourceFactory(httpFactory: HttpDataSource.Factory): DataSource.Factory =
        DefaultDataSource.Factory(context, httpFactory).setTransferListener(bandwidthMeter.transferListener)

    /**
     * A null write sink makes the cache read-only. FLAG_IGNORE_CACHE_ON_ERROR makes a failed cache
     * read fall back to upstream for the rest of that request instead of failing it.
     */
    open fun buildReadOnlyDataSourceFactory(baseFactory: DataSource.Factory): CacheDataSource.Factory {
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(baseFactory)
            .setCacheWriteDataSinkFactory(null)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /**
     * Leaving the write sink at its default means data fetched upstream is also written into
     * cache.
     */
    open fun buildWritableDataSourceFactory(baseFactory: DataSource.Factory): CacheDataSource.Factory {
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(baseFactory)
    }

    /**
     * Queries non-secure, non-tunneling decoders for the codec's MIME type and adds the codec only
     * if at least one decoder exists. For example, on a device with no AV1 decoder, VIDEO_AV1 is
     * skipped, and the list keeps the order of the calls.
     */
    protected fun addIfDecoderAvailable(target: MutableList<Codec>, codec: Codec) {
        val available = MediaCodecUtil.getDecoderInfos(codec.mimeType.toString(), false, false)
        if (available.any()) {
            target.add(codec)
        }
    }

    open fun buildSupportedFormats(): SupportedFormats {
        // Screen size in pixels, passed to registerResolutions for every format family.
        val metrics: DisplayMetrics = context.resources.displayMetrics
        return SupportedFormats.Builder().apply {
            // DASH registers the widest codec set, all three subtitle formats, and each DRM scheme
            // the device supports. Of those schemes, only Widevine is marked for offline use.
            ManifestDash.register(this) {
                offline = true
                registerResolutions(metrics.widthPixels, metrics.heightPixels)

                addIfDecoderAvailable(video, Codec.VIDEO_VP9)
                addIfDecoderAvailable(video, Codec.VIDEO_VP8)
                addIfDecoderAvailable(video, Codec.VIDEO_AV1)
                addIfDecoderAvailable(video, Codec.VIDEO_H265)
                addIfDecoderAvailable(video, Codec.VIDEO_H264)
                addIfDecoderAvailable(video, Codec.VIDEO_MPEG4)
                addIfDecoderAvailable(video, Codec.VIDEO_H263)
                addIfDecoderAvailable(video, Codec.VIDEO_MPEG2)

                addIfDecoderAvailable(audio, Codec.AUDIO_AC3)
                addIfDecoderAvailable(audio, Codec.AUDIO_EAC3)
                addIfDecoderAvailable(audio, Codec.AUDIO_AAC)
                addIfDecoderAvailable(audio, Codec.AUDIO_VORBIS)
                addIfDecoderAvailable(audio, Codec.AUDIO_OPUS)
                addIfDecoderAvailable(audio, Codec.AUDIO_MP3)

                SubtitleTtml.register(this)
                SubtitleVtt.register(this)
                SubtitleSrt.register(this)

                if (isWidevineSupported()) {
                    DrmWidevine.register(this) {
                        offline = true
                        providers.addAll(buildWidevineProviders())
                    }
                }
                if (isPlayReadySupported()) {
                    DrmPlayready.register(this) {
                        offline = false
                        providers.addAll(buildPlayreadyProviders())
                    }
                }
                if (isClearKeySupported()) {
                    DrmClearKey.register(this) {
                        offline = false
                    }
                }
            }

            // HLS registers a narrower codec list, VTT subtitles only, and no DRM scheme.
            ManifestHls.register(this) {
                offline = true
                registerResolutions(metrics.widthPixels, metrics.heightPixels)

                addIfDecoderAvailable(video, Codec.VIDEO_H265)
                addIfDecoderAvailable(video, Codec.VIDEO_H264)
                addIfDecoderAvailable(video, Codec.VIDEO_MPEG4)
                addIfDecoderAvailable(video, Codec.VIDEO_MPEG2)

                addIfDecoderAvailable(audio, Codec.AUDIO_AC3)
                addIfDecoderAvailable(audio, Codec.AUDIO_EAC3)
                addIfDecoderAvailable(audio, Codec.AUDIO_AAC)
                addIfDecoderAvailable(audio, Codec.AUDIO_MP3)

                SubtitleVtt.register(this)
            }

            // SmoothStreaming registers TTML subtitles only, and PlayReady is its only DRM scheme,
            // again not offline.
            ManifestSmoothStreaming.register(this) {
                offline = true
                registerResolutions(metrics.widthPixels, metrics.heightPixels)

                addIfDecoderAvailable(video, Codec.VIDEO_AV1)
                addIfDecoderAvailable(video, Codec.VIDEO_H265)
                addIfDecoderAvailable(video, Codec.VIDEO_H264)
                addIfDecoderAvailable(video, Codec.VIDEO_MPEG4)
                addIfDecoderAvailable(video, Codec.VIDEO_MPEG2)

                addIfDecoderAvailable(audio, Codec.AUDIO_AAC)
                addIfDecoderAvailable(audio, Codec.AUDIO_MP3)
                addIfDecoderAvailable(audio, Codec.AUDIO_OPUS)

                SubtitleTtml.register(this)

                if (isPlayReadySupported()) {
                    DrmPlayready.register(this) {
                        offline = false
                        providers.addAll(buildPlayreadyProviders())
                    }
                }
            }

            // Progressive playback covers the MP4 and WebM containers plus the same codec probes
            // as DASH, with no DRM.
            registerProgressive {
                offline = true
                registerResolutions(metrics.widthPixels, metrics.heightPixels)

                mimeTypes.add(VideoMp4.mimeType)
                mimeTypes.add(VideoWebM.mimeType)

                addIfDecoderAvailable(video, Codec.VIDEO_VP9)
                addIfDecoderAvailable(video, Codec.VIDEO_VP8)
                addIfDecoderAvailable(video, Codec.VIDEO_AV1)
                addIfDecoderAvailable(video, Codec.VIDEO_H265)
                addIfDecoderAvailable(video, Codec.VIDEO_H264)
                addIfDecoderAvailable(video, Codec.VIDEO_MPEG4)
                addIfDecoderAvailable(video, Codec.VIDEO_H263)
                addIfDecoderAvailable(video, Codec.VIDEO_MPEG2)

                addIfDecoderAvailable(audio, Codec.AUDIO_AC3)
                addIfDecoderAvailable(audio, Codec.AUDIO_EAC3)
                addIfDecoderAvailable(audio, Codec.AUDIO_MP3)
                addIfDecoderAvailable(audio, Codec.AUDIO_VORBIS)
                addIfDecoderAvailable(audio, Codec.AUDIO_OPUS)
                addIfDecoderAvailable(audio, Codec.AUDIO_AAC)

                SubtitleTtml.register(this)
                SubtitleVtt.register(this)
                SubtitleSrt.register(this)
            }

            // These two flags are set on the builder itself, apart from the offline flag of each
            // format family.
            offline = true
            background = true
        }.build()
    }

    /**
     * Each call makes a new per-player component set that shares everything held here.
     */
    override fun buildIsolatedComponents(): PlayerComponents = DefaultPlayerComponents(this)

    override fun destroy() {
        // If cache was never read, the lazy delegate creates it here and then releases it at once.
        cache.release()
    }
}
