/*
 * Keeps an in-memory map of media downloads, keyed by a string derived from each request's custom
 * data, and keeps it in step with the ExoPlayer DownloadManager and DownloaderService. On
 * construction it registers a change listener and loads the stored index, dropping entries whose
 * metadata fails to decode or has expired. New downloads go through PendingDownload, which
 * prepares a DownloadHelper and, once prepared, sends the request to the service. The service's
 * later change and removal events update the map and are forwarded to the optional listener.
 * Pause, resume and remove are sent to the service as intents rather than applied to the map
 * directly.
 */
package com.calletro.downloader

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.calletro.util.AppData
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util

import java.io.IOException

import common.DownloadMetadataCodec

/**
 * downloadManager is used only during construction, to read its index and register the listener;
 * later commands go through DownloadService intents.
 */
class DownloaderTracker(val context: Context,
                        private val dataSourceFactory: DataSource.Factory,
                        downloadManager: DownloadManager) {

    private val downloadIndex: DownloadIndex
    /**
     * Keyed by the codec's key of each request's data, not by the request id; it is public and
     * mutable, so entries can also be replaced from outside through update.
     */
    var downloads: MutableMap<String, Download> = mutableMapOf()
    /**
     * Holds each PendingDownload while its helper prepares, keeping it referenced until onPrepared
     * or onPrepareError removes it.
     */
    private val pendingRequests = mutableSetOf<PendingDownload>()

    /**
     * Receives per-id change and removal events; while null, events only update the map.
     */
    var listener: IDownloadListener? = null

    init {
        downloadIndex = downloadManager.downloadIndex
        // The listener is added before loadDownloads, so the map is first filled from the index
        // and then kept current by events.
        downloadManager.addListener(DownloadChangeListener())
        loadDownloads()
    }

    /**
     * Chooses the extension renderer mode: PREFER or ON when isWithExtensionsFlavor returns true,
     * depending on extensionRendererPrefer, otherwise OFF.
     */
    private fun createRenderersFactory(extensionRendererPrefer: Boolean) : RenderersFactory {
        val extensionRendererMode = when {
            isWithExtensionsFlavor() -> if (extensionRendererPrefer) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
            else -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
        }
        return DefaultRenderersFactory(context).setExtensionRendererMode(extensionRendererMode)
    }

    // Extension renderers are only enabled for the "withExtensions" variant
    private fun isWithExtensionsFlavor(): Boolean = "withExtensions" == "mobileGoogle"

    /**
     * Snapshots every tracked download as a DownloadState with its progress scaled by
     * normProgress, so 40.0 percent becomes 0.4.
     */
    fun getAllStates(): Map<String, DownloadState> = downloads.map {
        it.key to DownloadState(it.value.state, normProgress(it.value.percentDownloaded))
    }
        .toMap()

    /**
     * A failed download yields null, the same as an unknown URI, so callers see it as absent.
     */
    fun getDownloadRequest(uri: Uri): DownloadRequest? {
        findDownload(uri)?.let {
            if (it.state != Download.STATE_FAILED) {
                return it.request
            }
        }
        return null
    }

    /**
     * Looks up by map key rather than by URI; a failed entry also gives null.
     */
    fun getDownloadRequest(id: String): DownloadRequest? {
        downloads[id]?.let {
            if (it.state != Download.STATE_FAILED) {
                return it.request
            }
        }
        return null
    }

    /**
     * Unlike getDownloadRequest, failed downloads are still reported here, together with their
     * state.
     */
    fun getDownloadState(downloadKey: String): DownloadState? {
        downloads[downloadKey]?.let {
            return DownloadState(it.state, normProgress(it.percentDownloaded))
        }
        return null
    }

    /**
     * The final false asks DownloadService to deliver the command without starting in the
     * foreground.
     */
    fun pauseDownloads() {
        DownloadService.sendPauseDownloads(
                context,
                DownloaderService::class.java,
                false)
    }

    /**
     * Only downloads in STATE_DOWNLOADING get a removal intent, but the whole map is cleared.
     * Queued, paused or completed downloads therefore stay in the service, untracked here until a
     * change event or update adds them back.
     */
    fun removeAllLoading() {
        for ((_, download) in downloads) {
            if (download.state == Download.STATE_DOWNLOADING) {
                sendRemoveDownload(download)
            }
        }
        downloads.clear()
    }

    fun resumeDownloads() {
        DownloadService.sendResumeDownloads(
                context,
                DownloaderService::class.java,
                false)
    }

    /**
     * Removal is by the request id, which can differ from the map key.
     */
    private fun sendRemoveDownload(download: Download) {
        DownloadService.sendRemoveDownload(context, DownloaderService::class.java, download.request.id, false)
    }

    /**
     * Merges the given downloads into the map, overwriting entries with the same data key; entries
     * not in the list are kept.
     */
    fun update(downloads: List<Download>) {
        downloads.forEach {
            val id = DownloadMetadataCodec.keyOfData(it.request.data)
            this.downloads[id] = it
        }
    }

    /**
     * Reads the persisted index through a cursor that use closes; an IOException is logged and
     * leaves whatever was loaded up to that point.
     */
    private fun loadDownloads() {
        try {
            downloadIndex.getDownloads().use { loadedDownloads ->
                while (loadedDownloads.moveToNext()) {
                    val download = loadedDownloads.download
                    val metadata = DownloadMetadataCodec.decode(download.request.data, download)
                    // Without decoded metadata no key can be derived, so the entry is removed from
                    // the service and skipped.
                    if (metadata == null) {
                        APLogger.error(
                                TAG,
                                "Invalid download removed ${download.request.uri}")
                        sendRemoveDownload(download)
                        continue
                    }
                    val id = DownloadMetadataCodec.keyOf(metadata)
                    if (DownloadMetadataCodec.isExpired(metadata)) {
                        APLogger.debug(
                                TAG,
                                "Expired download removed ${download.request.uri}")
                        sendRemoveDownload(download)
                        // Also drops any entry stored earlier under the same key.
                        downloads.remove(id)
                        continue
                    }
                    downloads[id] = download
                }
            }
        } catch (e: IOException) {
            APLogger.error(TAG, "Failed to query downloads", e)
        }
    }

    /**
     * Ignored with a warning when a tracked download already has this URI; name becomes the
     * PendingDownload name used in logs.
     */
    fun enqueueDownload(name: String, dataMap: HashMap<String, Any>, uri: Uri, callback: DownloaderManager.IEnqueuedCallback) {
        findDownload(uri)?.let {
            APLogger.warn(TAG,
                    "Download request for $uri is already exists")
            return
        }

        queueDownload(uri, dataMap, name, callback)
    }

    private fun queueDownload(uri: Uri, dataMap: HashMap<String, Any>, id: String, callback: DownloaderManager.IEnqueuedCallback) {
        // Constructing PendingDownload starts preparation at once; the set entry keeps it alive
        // until a callback removes it.
        pendingRequests.add(PendingDownload(uri, dataMap, id, callback))
        APLogger.info(TAG,
                "$id ($uri) is added to download queue")
    }

    /**
     * Only ids present in the map are sent for removal; an unknown id does nothing.
     */
    fun removeDownload(id: String) {
        downloads.remove(id)?.let {
            sendRemoveDownload(it)
        }
    }

    /**
     * Scans every entry and returns the first one whose request URI matches, or null.
     */
    private fun findDownload(uri: Uri) = downloads
            .filter { it.value.request.uri == uri }
            .map { it.value }
            .firstOrNull()

    inner class DownloadChangeListener : DownloadManager.Listener {
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
            val id = DownloadMetadataCodec.keyOfData(download.request.data)
            // Inserts or replaces the entry on each change, so downloads added through the service
            // become tracked here.
            downloads[id] = download
            // finalException is passed on so listeners can see why a download ended.
            listener?.notifyChanged(id, DownloadState(download.state, normProgress(download.percentDownloaded), finalException = finalException))
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            val id = DownloadMetadataCodec.keyOfData(download.request.data)
            downloads.remove(id)
            listener?.notifyRemoved(id, DownloadState(download.state))
        }
    }

    inner class PendingDownload(
        val uri: Uri,
        val dataMap: HashMap<String, Any>,
        val name: String,
        val callback: DownloaderManager.IEnqueuedCallback
    ) : DownloadHelper.Callback {
        private var isProgressive = false

        init {
            val downloadHelper: DownloadHelper
            // Util.inferContentType maps DASH, SmoothStreaming and HLS URIs to helpers with the
            // matching MIME type. Any other type throws from the constructor, before the object
            // reaches pendingRequests.
            when (val type = Util.inferContentType(uri)) {
                C.TYPE_DASH -> downloadHelper = createDownloadHelper(this, MimeTypes.APPLICATION_MPD)
                C.TYPE_SS -> downloadHelper = createDownloadHelper(this, MimeTypes.APPLICATION_SS)
                C.TYPE_HLS -> downloadHelper = createDownloadHelper(this, MimeTypes.APPLICATION_M3U8)
                C.TYPE_OTHER -> {
                    // Progressive media gets no language adjustment, since onPrepared checks this
                    // flag.
                    isProgressive = true
                    downloadHelper = DownloadHelper.forMediaItem(
                            context,
                            MediaItem.Builder().setUri(uri).build())
                }
                else -> {
                    throw IllegalStateException("Unsupported stream type: '$type'")
                }
            }
            // Preparation is asynchronous; the result arrives through onPrepared or
            // onPrepareError, with this object as the callback.
            downloadHelper.prepare(this)
        }

        /**
         * Shows a toast, releases the helper, reports the failure to the caller and drops the
         * pending entry.
         */
        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            APLogger.error(TAG,
                    "Failed to start download $name: $uri", e)
            Toast.makeText(context.applicationContext, "Failed to start download", Toast.LENGTH_LONG).show()
            helper.release()
            callback.onFailure(e)
            pendingRequests.remove(this)
        }

        override fun onPrepared(helper: DownloadHelper) {
            // The encoded dataMap becomes the request's custom data, from which keyOfData later
            // derives the map key.
            val data = DownloadMetadataCodec.encode(dataMap)
            if (!isProgressive) {
                // The preferred audio language also selects matching text tracks, and true allows
                // text tracks whose language is undetermined.
                val audioLanguage = getPreferredAudioLanguage()
                helper.addAudioLanguagesToSelection(audioLanguage)
                helper.addTextLanguagesToSelection(true, audioLanguage)
            }
            val downloadRequest = helper.getDownloadRequest(data)
            DownloadService.sendAddDownload(
                context,
                DownloaderService::class.java,
                downloadRequest,
                false
            )
            // The helper is released only after the request has been built from it.
            helper.release()
            APLogger.debug(
                TAG,
                "$name was prepared and added to the service"
            )
            // The caller receives the request id, not the map key.
            callback.onSuccess(downloadRequest.id)
            pendingRequests.remove(this)
        }
    }

    /**
     * Uses the injected data source factory, default track selector parameters and a renderers
     * factory without extension preference, and passes null for the DRM session manager.
     */
    private fun createDownloadHelper(pendingDownload: PendingDownload, mimeType: String): DownloadHelper {
        return DownloadHelper.forMediaItem(
            MediaItem.Builder().setUri(pendingDownload.uri).setMimeType(mimeType).build(),
            DownloadHelper.getDefaultTrackSelectorParameters(context),
            createRenderersFactory(false),
            dataSourceFactory, null
        )
    }

    companion object {
        const val TAG = "DownloaderTracker"
        const val preferredAudioLanguageStorageKey = "preferred_audio_language"
        const val userPreferencesNamespace = "user_preferences"

        /**
         * Converts a 0 to 100 percentage into a 0 to 1 fraction unless its integer part is -1, the
         * library's unset value, which passes through unchanged. For example, 75f gives 0.75f, -1f
         * stays -1f, and null stays null.
         */
        fun normProgress(it: Float?): Float? {
            return if (it == null) null else if (-1 != it.toInt()) it / 100f else it
        }

        fun getPreferredAudioLanguage(): String {
            // A stored user preference wins; without one, the language of the app locale is used.
            return LocalStorage.get(preferredAudioLanguageStorageKey, userPreferencesNamespace) ?: AppData.getLocale().language
        }
    }

}
