/*
 * Owns a single ExoPlayer DownloadManager, the disk cache it downloads into, and a
 * DownloaderTracker that most public calls are forwarded to. The init block builds things in a
 * fixed order. First come the database, the storage folder and the cache. Then legacy action files
 * are upgraded into the download index, then the DownloadManager is built, and last the tracker
 * that depends on it. Media sources for playback are built from tracked requests and read the same
 * cache, going upstream for data that is not cached. A shared instance is obtained through the
 * companion's getInstance(context).
 */
package com.calletro.downloader

import android.content.Context
import android.net.Uri
import com.calletro.downloader.util.legacy.ActionFileUpgradeUtil
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import common.SingletonHolder
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

class DownloaderManager(context: Context) {
    private val context: Context
    val downloadManager: DownloadManager
    /**
     * NoOpCacheEvictor never evicts to free space, so cached media is only dropped when downloads
     * are removed.
     */
    private val downloadCache: SimpleCache
    private val downloaderTracker: DownloaderTracker
    private val databaseProvider: DatabaseProvider
    private val userAgent: String
    private val downloadDirectory: File

    init {
        this.context = context.applicationContext

        databaseProvider = StandaloneDatabaseProvider(this.context)
        // getExternalFilesDir returns null when shared storage is unavailable, in which case
        // internal storage is used, so the cache folder can differ between runs depending on
        // storage state.
        val exDir = this.context.getExternalFilesDir(null)
        downloadDirectory =
            exDir ?: this.context.filesDir

        // The library rejects a second SimpleCache on a folder already in use, so only one
        // DownloaderManager may exist at a time; the companion singleton provides that one
        // instance.
        downloadCache =
            SimpleCache(
                File(downloadDirectory, "downloads"),
                NoOpCacheEvictor(),
                databaseProvider
            )
        // Must be set before createHttpDataSourceFactory runs below, because that factory reads
        // userAgent.
        userAgent = Util.getUserAgent(this.context, OSUtil.getApplicationName())

        // Move legacy action files into the download index
        val downloadIndex = DefaultDownloadIndex(databaseProvider)
        upgradeActionFile("actions", downloadIndex, false)
        upgradeActionFile(
            "tracked_actions",
            downloadIndex,
            true
        )

        // The executor runs each submitted task directly on the thread that calls execute, not on
        // a separate pool.
        downloadManager =
            DownloadManager(
                context,
                databaseProvider,
                downloadCache,
                createHttpDataSourceFactory(),
                Executor(Runnable::run),
            )
        // Downloads run one at a time; any others stay queued until the active one finishes or
        // stops.
        downloadManager.maxParallelDownloads = 1
        // The tracker gets the same cache-backed factory used for playback, so it reads through
        // the download cache too.
        this.downloaderTracker = DownloaderTracker(context, getCacheDataSourceFactory(), downloadManager)
    }

    //region Public functions
    fun enqueueDownload(
        name: String,
        data: HashMap<String, Any>,
        uri: Uri,
        callback: IEnqueuedCallback
    ) = downloaderTracker.enqueueDownload(name, data, uri, callback)

    /**
     * DownloaderService calls this with the current list every time it rebuilds its foreground
     * notification.
     */
    fun update(downloads: List<Download>) = downloaderTracker.update(downloads)

    fun getAllStates() = downloaderTracker.getAllStates()

    fun getDownloadState(key: String) = downloaderTracker.getDownloadState(key)

    fun resumeDownloads() = downloaderTracker.resumeDownloads()

    fun pauseDownloads() = downloaderTracker.pauseDownloads()

    fun removeDownload(id: String) = downloaderTracker.removeDownload(id)

    fun removeAllLoading() {
        downloaderTracker.removeAllLoading()
    }

    //endregion

    private fun getCacheDataSourceFactory(): DataSource.Factory {
        // DefaultDataSource routes HTTP(S) to the given HTTP factory and also handles local
        // schemes such as file and content URIs. A new factory is made on every call.
        val upstreamFactory =
            DefaultDataSource.Factory(
                context,
                createHttpDataSourceFactory(),
            )
        return createCacheFactory(
            upstreamFactory,
            downloadCache,
        )
    }

    /**
     * Returns null when the tracker has no request for this uri. The type is inferred from the
     * request's uri and mimeType, e.g. a .m3u8 uri gives TYPE_HLS and goes through DownloadHelper,
     * which applies the request's stream keys, while a plain .mp4 falls to the progressive branch.
     */
    fun createMediaSource(uri: Uri): MediaSource? {
        val downloadRequest = downloaderTracker.getDownloadRequest(uri)

        return downloadRequest?.let { download ->
            when (Util.inferContentTypeForUriAndMimeType(download.uri, download.mimeType)) {
                C.TYPE_DASH,
                C.TYPE_SS,
                C.TYPE_HLS,
                    -> {
                    DownloadHelper.createMediaSource(download, getCacheDataSourceFactory())
                }

                else -> {
                    ProgressiveMediaSource
                        .Factory(getCacheDataSourceFactory())
                        .createMediaSource(MediaItem.fromUri(download.uri))
                }
            }
        }
    }

    fun getListener(): IDownloadListener? = downloaderTracker.listener

    fun setListener(listener: IDownloadListener?) {
        downloaderTracker.listener = listener
    }

    /**
     * Same selection as the uri overload, but the request is looked up by its id string.
     */
    fun createMediaSource(id: String): MediaSource? {
        val downloadRequest = downloaderTracker.getDownloadRequest(id)

        return downloadRequest?.let { download ->
            when (Util.inferContentTypeForUriAndMimeType(download.uri, download.mimeType)) {
                C.TYPE_DASH,
                C.TYPE_SS,
                C.TYPE_HLS,
                    -> {
                    DownloadHelper.createMediaSource(download, getCacheDataSourceFactory())
                }

                else -> {
                    ProgressiveMediaSource
                        .Factory(getCacheDataSourceFactory())
                        .createMediaSource(MediaItem.fromUri(download.uri))
                }
            }
        }
    }

    /**
     * Reads come from the cache through FileDataSource and misses go to upstreamFactory; with
     * FLAG_IGNORE_CACHE_ON_ERROR a cache read error switches the rest of that read to upstream
     * instead of failing.
     */
    private fun createCacheFactory(
        upstreamFactory: DataSource.Factory,
        cache: Cache
    ): CacheDataSource.Factory =
        CacheDataSource
            .Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setCacheReadDataSourceFactory(FileDataSource.Factory())
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    private fun createHttpDataSourceFactory() =
        DefaultHttpDataSource
            .Factory()
            .setUserAgent(userAgent)

    /**
     * An IOException is logged and swallowed, so an unreadable legacy file never stops the manager
     * from being constructed.
     */
    private fun upgradeActionFile(
        fileName: String,
        downloadIndex: DefaultDownloadIndex,
        addNewAction: Boolean
    ) {
        try {
            ActionFileUpgradeUtil
                .upgradeAndDelete(
                    File(downloadDirectory, fileName),
                    null,
                    downloadIndex,
                    true,
                    addNewAction,
                )
        } catch (e: IOException) {
            APLogger.error("DownloaderManager", "Failed to upgrade action file: $fileName", e)
        }
    }

    /**
     * DownloaderService reaches the shared instance through getInstance(applicationContext) from
     * this companion.
     */
    companion object :
        SingletonHolder<DownloaderManager, Context>(
            ::DownloaderManager,
        )

    //region Internal interfaces
    interface IEnqueuedCallback {
        fun onSuccess(value: String)

        fun onFailure(e: Exception)
    }
    //endregion
}
