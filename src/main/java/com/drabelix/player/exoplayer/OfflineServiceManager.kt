/*
 * Manages offline downloads by splitting each content item into one main media download plus
 * poster, thumbnail and subtitle sub-downloads. All of these are queued in an ExoPlayer
 * DownloadManager under ids that join a bracketed tag to the content id. downloadIndex maps each
 * content id to a DownloadItem holding its main and sub Download records. The index is rebuilt
 * from the persisted download index at construction, then kept current by the manager's listener
 * callbacks. Each change is sent to listeners as a snapshot through dispatchChanges on the main
 * thread. downloadItem waits for that rebuild, prepares the media, selects tracks, fetches any DRM
 * offline license, queues the requests and starts OfflineServiceExoPlayer.
 */
package com.drabelix.player.exoplayer

import android.os.Looper

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.DownloadEvent
import com.drabelix.player.base.DownloadState
import com.drabelix.player.base.DownloadTask
import com.drabelix.player.base.EventDispatcher
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.OfflineService
import com.drabelix.player.base.OfflineServiceEvent
import com.drabelix.player.base.PlayerException
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourcePoster
import com.drabelix.player.base.SourceTextTrack
import com.drabelix.player.base.TrackRestrictions

import java.net.URI
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * downloadLicense blocks on network I/O, so it runs on the IO dispatcher. The result is the key
 * set id that startMainDownload attaches to the main request.
 */
internal suspend inline fun OfflineLicenseHelper.downloadLicenseAsync(format: Format): ByteArray =
        withContext(Dispatchers.IO) {
            downloadLicense(format)
        }

/**
 * Turns the callback-based prepare into a suspend call. It resumes on onPrepared and rethrows the
 * IOException from onPrepareError to the caller.
 */
internal suspend inline fun DownloadHelper.prepareAsync() =
        suspendCoroutine<Unit> {
            prepare(object : DownloadHelper.Callback {
                override fun onPrepared(helper: DownloadHelper) {
                    it.resume(Unit)
                }

                override fun onPrepareError(helper: DownloadHelper, e: IOException) {
                    it.resumeWithException(e)
                }
            })
        }


/**
 * Serves as both the public offline API and a DownloadManager listener. It registers itself in
 * init and unregisters in release.
 */
class OfflineServiceManager(private val playerComponents: SharedComponents) : OfflineService, OfflineContentProvider, DownloadManager.Listener {

    /**
     * The aggregate state of one content item. mainDownload is null until the main request is seen
     * and again after it is removed. subDownloads is keyed by full download id. exception holds
     * the latest failure, and removed is set once the main download is removed.
     */
    internal class DownloadItem(val contentId: String,
                                var mainDownload: Download? = null,
                                var subDownloads: MutableMap<String, Download> = hashMapOf(),
                                var source: Source? = null,
                                var preferences: TrackRestrictions? = null,
                                var exception: Exception? = null,
                                var removed: Boolean = false) {

        /**
         * Builds a snapshot task from the main download state, corrected by the sub-downloads when
         * the main one is done.
         */
        fun toDownloadTask(): DownloadTask {
            val builder = DownloadTask.Builder()

            builder.contentId = contentId
            builder.source = source

            // Map Exo download state to DownloadState
            builder.state = when(mainDownload?.state) {
                Download.STATE_STOPPED -> DownloadState.IDLE
                Download.STATE_FAILED -> DownloadState.FAILED
                Download.STATE_COMPLETED -> DownloadState.COMPLETED
                Download.STATE_REMOVING -> DownloadState.CANCELLED
                Download.STATE_DOWNLOADING,
                Download.STATE_QUEUED,
                Download.STATE_RESTARTING -> DownloadState.IN_PROGRESS
                else -> when {
                    exception != null -> DownloadState.FAILED
                    removed -> DownloadState.CANCELLED
                    else -> DownloadState.IDLE
                }
            }
            // percentDownloaded is a percentage, so 42.5 becomes 0.425. An item without a main
            // download reports 0.0.
            builder.progress = mainDownload?.let { it.percentDownloaded / 100.0 } ?: 0.0

            // A stored exception takes priority. Otherwise only FAILURE_REASON_UNKNOWN becomes the
            // generic G00 error, and any other reason, including none, leaves it null.
            builder.failedReason = exception ?: when(mainDownload?.failureReason) {
                Download.FAILURE_REASON_UNKNOWN -> PlayerException {
                    code = "G00"
                    message = GENERIC_ERROR_MESSAGE
                    engine = engineName
                }
                else -> null
            }

            // A completed main download is downgraded until every sub-download completes. Example:
            // with subs COMPLETED and DOWNLOADING the result is IN_PROGRESS; with COMPLETED and
            // QUEUED it is IDLE. No subs at all keeps COMPLETED.
            if (builder.state == DownloadState.COMPLETED) {
                val allCompleted = subDownloads.values.all { it.state == Download.STATE_COMPLETED }
                val anyInProgress = subDownloads.values.any { it.state == Download.STATE_DOWNLOADING }

                if (!allCompleted) {
                    builder.state = if (anyInProgress) DownloadState.IN_PROGRESS else DownloadState.IDLE
                }
            }

            return builder.build()
        }
    }
    
    companion object {
        /**
         * Sub-download ids are tag, 1-based index, SUFFIX, then content id. For example, the
         * second subtitle of "movie42" is "[SUB-2] movie42". PREFIX_OTHER matches any bracketed
         * tag.
         */
        private const val PREFIX_MAIN = "[MAIN] "
        private const val PREFIX_SUBTITLES = "[SUB-"
        private const val PREFIX_THUMBNAILS = "[THUMB-"
        private const val PREFIX_POSTER = "[POSTER-"
        private const val PREFIX_OTHER = "["
        private const val SUFFIX = "] "

        /**
         * Bounds on the serialized JSON stored as main request data: 262144 bytes is rejected and
         * 16384 bytes or more is logged.
         */
        const val MAX_DATA_SIZE = 256 * 1024
        const val WARN_DATA_SIZE = 16 * 1024

        const val GENERIC_ERROR_MESSAGE = "Download failed"

        /**
         * pause sets stop reason 1 and resume clears it to 0. initialize treats any non-zero stop
         * reason on a main download as finished.
         */
        const val STOP_REASON_NONE = 0
        const val STOP_REASON_PAUSED = 1
    }

    /**
     * Backed by a database-persisted index, so requests and their states survive process restarts
     * and are read back by initialize.
     */
    val downloadManager = DownloadManager(playerComponents.context, DefaultDownloadIndex(playerComponents.downloadsDatabaseProvider, "player24i_downloads"), playerComponents.downloaderFactory)
    /**
     * Concurrent because coroutines on background dispatchers write it while main-thread callbacks
     * read it.
     */
    internal val downloadIndex: ConcurrentHashMap<String, DownloadItem> = ConcurrentHashMap()

    /**
     * Parent job of every coroutine launched here. Cancelling it in release stops pending
     * initialization and download preparation.
     */
    private val cancellationToken: CompletableJob = Job()
    /**
     * Joined by downloadItem, because initialize clears downloadIndex and would otherwise drop an
     * item added by a download started meanwhile.
     */
    private var initializeJob: Job? = null

    private val listeners = EventDispatcher()

    /**
     * The listener is registered before initialize fills the index. Callbacks for content ids not
     * yet indexed therefore return early. Downloads wait for an unmetered network. An
     * initialization failure is only logged, leaving the index as far as it got.
     */
    init {
        downloadManager.addListener(this)
        downloadManager.requirements = Requirements(Requirements.NETWORK_UNMETERED)
        initializeJob = CoroutineScope(cancellationToken).launch {
            try {
                initialize(downloadManager)
            }
            catch (ex : Exception) {
                logger.e("Failed to initialize", ex)
            }
        }
    }

    /**
     * Replaces any existing entry for the same id, so earlier Download records and errors are
     * dropped until callbacks supply them again.
     */
    private fun addDownloadItem(contentId: String, source: Source, preferences: TrackRestrictions) {
        val item = DownloadItem(contentId, source = source, preferences = preferences)
        downloadIndex[contentId] = item
    }

    /**
     * After preparation the real mapped track info is known, so selections are rebuilt per period
     * from the preferences. With downloadAllTracks, every supported audio and text track is added
     * on top.
     */
    private fun applyTrackSelections(downloadHelper: DownloadHelper, preferences: TrackRestrictions) {
        for (i in 0 until downloadHelper.periodCount) {
            downloadHelper.clearTrackSelections(i)

            val mappedInfo = downloadHelper.getMappedTrackInfo(i)
            val builder = DownloadHelper.getDefaultTrackSelectorParameters(playerComponents.context).buildUpon()

            TrackRestrictionsAdaptedUpdater.applyAutomaticVideo(mappedInfo, builder, preferences)
            TrackRestrictionsAdaptedUpdater.applyAutomaticAudio(mappedInfo, builder, preferences)
            TrackRestrictionsAdaptedUpdater.applyAutomaticText(mappedInfo, builder, preferences)
            TrackRestrictionsAdaptedUpdater.applyAutomaticImage(mappedInfo, builder)

            downloadHelper.addTrackSelection(i, builder.build())

            // For each audio or text renderer, one override is added per track group listing the
            // tracks with FORMAT_HANDLED support. Example: a group whose track 1 of 3 is
            // unsupported gives indices [0, 2].
            if (preferences.downloadAllTracks) {
                for (rendererIndex in 0 until mappedInfo.rendererCount) {
                    val trackType = mappedInfo.getRendererType(rendererIndex)
                    val renderer = mappedInfo.getTrackGroups(rendererIndex)
                    val override = ArrayList<DefaultTrackSelector.SelectionOverride>(renderer.length)

                    when (trackType) {
                        C.TRACK_TYPE_AUDIO,
                        C.TRACK_TYPE_TEXT -> {
                            for (groupIndex in 0 until renderer.length) {
                                val trackGroup = renderer.get(groupIndex)
                                val trackIndices = ArrayList<Int>(trackGroup.length)

                                for (trackIndex in 0 until trackGroup.length) {
                                    if (mappedInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == RendererCapabilities.FORMAT_HANDLED) {
                                        trackIndices.add(trackIndex)
                                    }
                                }

                                override.add(DefaultTrackSelector.SelectionOverride(groupIndex, trackIndices.toIntArray(), 0))
                            }
                        }
                        else -> {
                            // Do nothing
                        }
                    }

                    // Renderers of other types get no override and keep only the selection added
                    // above.
                    if (override.isNotEmpty()) {
                        downloadHelper.addTrackSelectionForSingleRenderer(i, rendererIndex, builder.build(), override)
                    }
                }
            }
        }
    }

    /**
     * Before preparation no tracks are known, so the preferences are applied with null mapped
     * info. applyTrackSelections later rebuilds them per period.
     */
    private fun buildDownloadHelper(source: Source, mediaItem: MediaItem, preferences: TrackRestrictions): DownloadHelper {
        val mediaSource = MediaSourceCreator(null,
                null,
                null,
                playerComponents.dataSourceFactory,
                playerComponents.mainSourceProvider,
                playerComponents.drmProvider,
                playerComponents.clientAdsLoaderProvider,
                playerComponents.serverAdsLoaderProvider,
                null,
                playerComponents.performanceTweaks).createMediaSource(source, mediaItem, true, false)
        val trackSelectorParameters = DownloadHelper.getDefaultTrackSelectorParameters(playerComponents.context).buildUpon()

        TrackRestrictionsAdaptedUpdater.applyAutomaticVideo(null, trackSelectorParameters, preferences)
        TrackRestrictionsAdaptedUpdater.applyAutomaticAudio(null, trackSelectorParameters, preferences)
        TrackRestrictionsAdaptedUpdater.applyAutomaticText(null, trackSelectorParameters, preferences)
        // Adds the JPEG/PNG image capability when the renderers factory offers no image renderer,
        // so image tracks can be mapped.
        val rendererCapabilities = DownloadHelper.getRendererCapabilities(playerComponents.renderersFactory).withImageRenderer(OfflineServiceImageRenderer)

        return DownloadHelper(mediaItem, mediaSource, trackSelectorParameters.build(), rendererCapabilities)
    }

    /**
     * The inverse of these builders is extractContentId. Indexes passed in are already 1-based.
     */
    private fun buildDownloadIdMain(contentId: String) = PREFIX_MAIN + contentId
    private fun buildDownloadIdPoster(contentId: String, index: Int) = PREFIX_POSTER + index + SUFFIX + contentId
    private fun buildDownloadIdSubtitle(contentId: String, index: Int) = PREFIX_SUBTITLES + index + SUFFIX + contentId
    private fun buildDownloadIdThumbnail(contentId: String, index: Int) = PREFIX_THUMBNAILS + index + SUFFIX + contentId

    /**
     * Throws unless called on the main thread. It takes one snapshot of the index so the batch
     * event and the per-item events describe the same state.
     */
    internal fun dispatchChanges(affectedDownloadItems: Collection<DownloadItem>) {
        // Ensure the events are dispatched on the main UI thread
        if (Looper.getMainLooper().thread != Thread.currentThread()) {
            throw IllegalStateException("Events dispatched on wrong thread")
        }

        // Create a snapshot of the download items, the downloads, and indexes of the affected
        // downloads for atomic listener callbacks
        val sourceDownloadItems = downloadIndex.values.toList()
        val downloads = sourceDownloadItems.map { it.toDownloadTask() }
        // Example: index [A, B] with affected [B, X] gives affectedIndexes [1, -1], updatedIndices
        // [1], one modified event for B and one removed event for X.
        val affectedIndexes = affectedDownloadItems.map { sourceDownloadItems.indexOfFirst { candidateItem -> candidateItem.contentId == it.contentId } }
        val modifiedIndexes = affectedIndexes.filter { it >= 0 }
        val modifiedDownloadEvents = affectedIndexes.mapNotNull { downloads.getOrNull(it) }.map { DownloadEvent(it) }
        // Affected items missing from the index are built from the passed item itself, so a
        // failure on an item never indexed still reaches listeners.
        val removedDownloadEvents = affectedDownloadItems.filterIndexed { index, _ -> affectedIndexes[index] < 0 }.map { DownloadEvent(it.toDownloadTask()) }

        // Dispatch the batch event then update each of the affected items
        listeners.dispatch(OfflineServiceEvent(downloads, updatedIndices = modifiedIndexes, extraChanges = removedDownloadEvents))
        for (event in modifiedDownloadEvents) {
            listeners.dispatch(event)
        }
        for (event in removedDownloadEvents) {
            listeners.dispatch(event)
        }
    }

    /**
     * The item is indexed before any request is queued, so the first onDownloadChanged callback
     * finds it. Any exception thrown here propagates to downloadItem, which marks the item failed.
     */
    private suspend fun downloadItemAsync(source: Source, preferences: TrackRestrictions) {
        // Falls back to the URL text when no offline content id is set. downloadItem derives the
        // same key when reporting errors.
        val contentId = source.offlineContentId ?: "${source.url}"

        // Persist source
        addDownloadItem(contentId, source, preferences)

        // Prepare the download helper
        val item = MediaItemConverter.convertSource(source, null)
        val helper = buildDownloadHelper(source, item, preferences)
        helper.prepareAsync()

        // Ensure the correct audio and subtitle tracks are selected
        applyTrackSelections(helper, preferences)

        // Download offline license for DRM
        val licenseKeyId = downloadOfflineLicense(helper, source)

        // Build the download item with helper, persisting contentID for later orchestration
        startMainDownload(helper, contentId, source, preferences, licenseKeyId)

        // Download thumbnails for seek bar preview
        playerComponents.thumbnailProvider.build(source)?.getImagesToPreload()?.let { images ->
            for ((index,imageUrl) in images.withIndex()) {
                // A null thumbnail provider or image list queues no thumbnail downloads.
                startThumbnailsDownload(contentId, index, imageUrl)
            }
        }

        // Download posters
        for ((index, poster) in source.posters.withIndex()) {
            // Only the first poster is downloaded unless all tracks are requested; it becomes
            // "[POSTER-1] id".
            if (preferences.downloadAllTracks || index == 0) {
                startPosterDownload(contentId, index, poster)
            }
        }

        // Download subtitles
        for ((index, subtitle) in source.textTracks.withIndex()) {
            // Download subtitle if it was set in the preferences or if downloading all tracks
            val languageMatches = !subtitle.language.isNullOrEmpty() && subtitle.language == preferences.textLanguage
            if (preferences.downloadAllTracks || languageMatches) {
                startSubtitleDownload(contentId, index, subtitle)
            }
        }

        // Persist the source
        downloadIndex[contentId]?.let {
            it.source = source
        }

        // Start downloading in the background
        triggerBackgroundService()
    }

    /**
     * Returns null, queuing the main download without a license, when the source has no DRM entry
     * or the session manager is not a DefaultDrmSessionManager. It also returns null when no
     * prepared format carries DRM init data.
     */
    private suspend fun downloadOfflineLicense(downloadHelper: DownloadHelper, source: Source): ByteArray? {
        // Verify a DRM scheme was requested
        val drm = source.drm.firstOrNull() ?: return null
        val drmSessionManager = playerComponents.drmProvider.buildDrmSessionManager(playerComponents.dataSourceFactory, source, drm)
        if (drmSessionManager !is DefaultDrmSessionManager) return null

        // Find the format containing the DRM init data
        val drmFormat = findDrmProtectedFormat(downloadHelper) ?: return null

        // Verify the DRM init data was provided in the manifest
        val drmInitData = drmFormat.drmInitData
        // Init data present but with no scheme holding data fails the whole download rather than
        // skipping the license.
        if (drmInitData != null) {
            val hasData = (0 until drmInitData.schemeDataCount).any { drmInitData[it].hasData() }
            if (!hasData) throw UnsupportedOperationException("Missing DRM data in manifest")
        }

        // Download the offline license and return its key set id
        val offlineLicenseHelper = OfflineLicenseHelper(drmSessionManager, DrmSessionEventListener.EventDispatcher())
        // The helper is released in finally, so its DRM session is freed even when the license
        // request throws.
        return try {
            offlineLicenseHelper.downloadLicenseAsync(drmFormat)
        } finally {
            offlineLicenseHelper.release()
        }
    }

    /**
     * Strips the bracket tag and the following space. Example: "[SUB-2] movie42" finds ']' at 6
     * and returns "movie42". An id not starting with '[' or shorter than 4 characters is returned
     * unchanged.
     */
    private fun extractContentId(downloadId: String): String {
        if (downloadId.length < 4 ||
                downloadId[0] != '['){
            return downloadId
        }

        val tagIndex = downloadId.indexOf(']')
        return when {
            tagIndex < 0 -> downloadId
            else -> {
                downloadId.substring(tagIndex + 2)
            }
        }
    }

    /**
     * Scans periods, renderers and groups in order and returns the first format with DRM init
     * data, or null if none has any.
     */
    private fun findDrmProtectedFormat(downloadHelper: DownloadHelper): Format? {
        for (periodIndex in 0 until downloadHelper.periodCount) {
            val mappedTrackInfo = downloadHelper.getMappedTrackInfo(periodIndex)
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                for (trackGroupIndex in 0 until trackGroups.length) {
                    val trackGroup = trackGroups[trackGroupIndex]
                    for (groupIndex in 0 until trackGroup.length) {
                        val format = trackGroup.getFormat(groupIndex)
                        if (format.drmInitData != null) {
                            return format
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Reads every persisted download on the IO dispatcher. The cursor is closed by use even if
     * reading throws.
     */
    private suspend fun getExoDownloadsAsync(downloadManager: DownloadManager, allDownloads: ArrayList<Download>) = withContext(Dispatchers.IO) {
        downloadManager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                allDownloads.add(cursor.download)
            }
        }
    }

    /**
     * Rebuilds the index in two passes. Main downloads first create the items, then sub-downloads
     * attach by content id. A sub-download whose main item is missing is skipped.
     */
    private suspend fun initialize(downloadManager: DownloadManager) {
        val allDownloads = arrayListOf<Download>()

        this.downloadIndex.clear()

        // Take a snapshot of the download status
        getExoDownloadsAsync(downloadManager, allDownloads)

        // Process any main downloads first
        var mainVisited = false
        for (download in allDownloads) {
            // Only look at main downloads on the first pass
            val downloadId = download.request.id
            if (!isMainDownload(downloadId)) continue

            // Ensure the download item is added to the index
            val contentId = extractContentId(downloadId)
            // Reads back the JSON written by startMainDownload. Missing or malformed data throws
            // and ends initialization, which init only logs.
            val json = JSONObject(Util.fromUtf8Bytes(download.request.data))
            val source : Source = playerComponents.serializer.toSource(json.getJSONObject("source"))
            val preferences : TrackRestrictions = playerComponents.serializer.toTrackRestrictions(json.getJSONObject("preferences"))
            this.downloadIndex[contentId] = DownloadItem(contentId = contentId, mainDownload = download, source = source, preferences = preferences)

            // Terminal means completed or failed. A non-zero stop reason, such as a pause, also
            // counts. Once one main download is unfinished, mainVisited stays true for the rest of
            // the loop.
            val isFinished = download.isTerminalState || download.stopReason != Download.STOP_REASON_NONE
            if (mainVisited || !isFinished) {
                // If there are in-flight main downloads then we can start the background service to
                // pick up their progress
                mainVisited = true
            }
        }

        // Process the sub-downloads second. They will already have main entries.
        for (download in allDownloads) {
            // Only look at sub downloads on this pass
            val downloadId = download.request.id
            if (isMainDownload(downloadId)) continue

            val contentId = extractContentId(downloadId)
            val downloadItem = this.downloadIndex[contentId] ?: continue
            downloadItem.subDownloads[downloadId] = download
        }

        // Ensure callbacks are invoked on the UI thread
        withContext(Dispatchers.Main) {
            dispatchChanges(this@OfflineServiceManager.downloadIndex.values)
        }

        // In case the background service was in flight, continue to orchestrate the downloads
        if (mainVisited) {
            triggerBackgroundService()
        }
    }

    /**
     * PREFIX_OTHER is a prefix of every other tag, so it is checked after them. Ids without a
     * leading bracket count as main downloads.
     */
    private fun isMainDownload(downloadId: String) = when {
        downloadId.startsWith(PREFIX_MAIN) -> true
        downloadId.startsWith(PREFIX_SUBTITLES) -> false
        downloadId.startsWith(PREFIX_THUMBNAILS) -> false
        downloadId.startsWith(PREFIX_POSTER) -> false
        downloadId.startsWith(PREFIX_OTHER) -> false
        else -> true
    }

    private fun isPosterDownload(downloadId: String) = when {
        downloadId.startsWith(PREFIX_MAIN) -> false
        downloadId.startsWith(PREFIX_SUBTITLES) -> false
        downloadId.startsWith(PREFIX_THUMBNAILS) -> false
        downloadId.startsWith(PREFIX_POSTER) -> true
        downloadId.startsWith(PREFIX_OTHER) -> false
        else -> false
    }

    private fun isSubtitleDownload(downloadId: String) = when {
        downloadId.startsWith(PREFIX_MAIN) -> false
        downloadId.startsWith(PREFIX_SUBTITLES) -> true
        downloadId.startsWith(PREFIX_THUMBNAILS) -> false
        downloadId.startsWith(PREFIX_POSTER) -> false
        downloadId.startsWith(PREFIX_OTHER) -> true
        else -> false
    }

    private fun isThumbnailDownload(downloadId: String) = when {
        downloadId.startsWith(PREFIX_MAIN) -> false
        downloadId.startsWith(PREFIX_SUBTITLES) -> false
        downloadId.startsWith(PREFIX_THUMBNAILS) -> true
        downloadId.startsWith(PREFIX_POSTER) -> false
        downloadId.startsWith(PREFIX_OTHER) -> false
        else -> false
    }

    /**
     * The JSON holds the serialized source and preferences. initialize reads them back, and
     * OfflineServiceExoPlayer reads the title from source.metadata. Data of 262144 bytes or more
     * throws IllegalArgumentException. From 16384 bytes a warning is logged in whole kB, so 20000
     * bytes is reported as 19 kB.
     */
    private fun startMainDownload(downloadHelper: DownloadHelper, contentId: String, source: Source, preferences: TrackRestrictions, keySetId: ByteArray?) {
        // Focus this download on the main stream resource
        val json = JSONObject().also {
            it.put("source", playerComponents.serializer.toPersistentMap(source))
            it.put("preferences", playerComponents.serializer.toPersistentMap(preferences))
        }
        val data = json.toString().toByteArray()
        require(data.size < MAX_DATA_SIZE) { "Source specification too large" }
        if (data.size >= WARN_DATA_SIZE) {
            logger.w("Source for ${source.url} is ${data.size / 1024} kB large")
        }
        // The key set id from downloadOfflineLicense is attached to the main request, and it is
        // null for unprotected content.
        downloadHelper
                .getDownloadRequest(buildDownloadIdMain(contentId), data)
                .copyWithKeySetId(keySetId)
                .let {
                    downloadManager.addDownload(it)
                }
    }

    /**
     * Nothing is queued when the poster has no URL. The request data holds only the serialized
     * source, with no preferences.
     */
    private fun startPosterDownload(contentId: String, index: Int, poster: SourcePoster){
        val posterSource = Source.Builder().apply {
            url = poster.url
            offlineContentId = contentId
        }.build()

        posterSource.url?.toUri()?.let {
            val posterSourceSpec = JSONObject().also {
                it.put("source", playerComponents.serializer.toPersistentMap(posterSource))
            }

            val posterDownloadRequest = DownloadRequest.Builder(buildDownloadIdPoster(contentId, index + 1), it)
                    .setData(posterSourceSpec.toString().toByteArray())
                    .build()

            downloadManager.addDownload(posterDownloadRequest)
        }
    }

    /**
     * Also carries the track's MIME type on the request, and its authorization in the serialized
     * source.
     */
    private fun startSubtitleDownload(contentId: String, index: Int, textTrack: SourceTextTrack) {
        val subtitleSource = Source.Builder().apply {
            url = textTrack.url
            mimeType = textTrack.mimeType
            authorization = textTrack.authorization
            offlineContentId = contentId
        }.build()

        textTrack.url?.toUri()?.let {
            val subtitleSourceSpec = JSONObject().also {
                it.put("source", playerComponents.serializer.toPersistentMap(subtitleSource))
            }

            val subtitleDownloadRequest = DownloadRequest.Builder(buildDownloadIdSubtitle(contentId, index + 1), it)
                    .setMimeType(textTrack.mimeType?.toString())
                    .setData(subtitleSourceSpec.toString().toByteArray())
                    .build()

            downloadManager.addDownload(subtitleDownloadRequest)
        }
    }

    /**
     * The request id index is one above the position in the preload list.
     */
    private fun startThumbnailsDownload(contentId: String, index: Int, imageUrl: URI) {
        val imageSource = Source.Builder().apply {
            url = imageUrl
            offlineContentId = contentId
        }.build()

        imageSource.url?.toUri()?.let {
            val imageSourceSpec = JSONObject().also {
                it.put("source", playerComponents.serializer.toPersistentMap(imageSource))
            }

            val imageDownloadRequest = DownloadRequest.Builder(buildDownloadIdThumbnail(contentId, index + 1), it)
                    .setData(imageSourceSpec.toString().toByteArray())
                    .build()

            downloadManager.addDownload(imageDownloadRequest)
        }
    }

    /**
     * Starts OfflineServiceExoPlayer in foreground mode. It obtains this manager through
     * OfflineServiceExoPlayer.factory, not through this instance directly.
     */
    private fun triggerBackgroundService() {
        DownloadService.startForeground(playerComponents.context, OfflineServiceExoPlayer::class.java)
    }

    /**
     * plus returns a new array, so the array returned by getRendererCapabilities is left as is.
     */
    private fun Array<RendererCapabilities>.withImageRenderer(imageRenderer: RendererCapabilities): Array<RendererCapabilities> {
        val hasImageRenderer = this.any { it.trackType == C.TRACK_TYPE_IMAGE }
        return when {
            hasImageRenderer -> this
            else -> this.plus(imageRenderer)
        }
    }

    // OfflineService

    override fun addEventListener(eventName: String, listener: EventListener) {
        listeners.addEventListener(eventName, listener)
    }

    override fun cancel(contentId: String) {
        deleteItem(contentId)
    }

    /**
     * Removes every request of the item but leaves the index entry. onDownloadRemoved then clears
     * the sub-downloads and marks the item removed, so it reports CANCELLED. An unknown id returns
     * without starting the service.
     */
    override fun deleteItem(contentId: String) {
        val item = downloadIndex[contentId] ?: return

        // Cancel the main download
        val mainDownload = item.mainDownload
        if (mainDownload != null) {
            downloadManager.removeDownload(mainDownload.request.id)
        }

        // Cancel each sub-download associated with the main download
        for (download in item.subDownloads.values) {
            downloadManager.removeDownload(download.request.id)
        }

        // Trigger the background service so it removes the downloads
        triggerBackgroundService()
    }

    /**
     * Returns at once; the work runs on the IO dispatcher under cancellationToken. Failures are
     * logged and reported as a FAILED task through dispatchChanges on the main thread.
     */
    override fun downloadItem(source: Source, preferences: TrackRestrictions) {
        CoroutineScope(cancellationToken).launch {
            try {
                // Make sure the initialization work is complete before downloading to avoid race conditions
                initializeJob?.join()
                withContext(Dispatchers.IO) {
                    downloadItemAsync(source, preferences)
                }
            }
            catch (ex: Exception) {
                logger.e("Failed to download ${source.url}", ex)

                // Report back an error
                withContext(Dispatchers.Main) {
                    // The failure is set on the indexed item, which then reports FAILED; an item
                    // that never reached the index is reported as a removed download.
                    val contentId = source.offlineContentId ?: "${source.url}"
                    dispatchChanges(listOf(downloadIndex[contentId]?.apply { exception = ex } ?: DownloadItem(contentId, source = source, exception = ex)))
                }
            }
        }
    }

    /**
     * Returns the main request only when the main download and every sub-download are completed.
     * An item with no sub-downloads needs only the main download.
     */
    override fun getCompletedDownload(contentId: String): DownloadRequest? {
        val item = this.downloadIndex[contentId] ?: return null
        val mainDownload = item.mainDownload ?: return null

        // Ensure the main download is complete
        if (mainDownload.state != Download.STATE_COMPLETED) return null

        // Ensure all the subdownloads are also complete
        if (item.subDownloads.values.any { it.state != Download.STATE_COMPLETED } ) return null

        return mainDownload.request
    }

    /**
     * Order follows the map's iteration order, which is not the order downloads were added.
     */
    override fun getDownloads(): List<DownloadTask> {
        return this.downloadIndex.values.map { it.toDownloadTask() }
    }

    /**
     * Matches completed subtitle downloads to the source's text tracks by comparing URL strings.
     * It returns the matched track ids, so a download with no matching track adds nothing.
     */
    override fun getIncludedSubtitles(contentId: String): Collection<String> {
        val item = this.downloadIndex[contentId] ?: return emptySet()
        val subDownloads = item.subDownloads
        if (subDownloads.isEmpty()) {
            // No subdownloads
            return emptySet()
        }

        // Match the subdownloads to the SourceTextTrack equivalents
        val textTracks = item.source?.textTracks ?: emptyList()
        val includedSubtitles = HashSet<String>()
        for ((downloadId, download) in subDownloads) {
            // Only completed subtitle downloads count
            if (download.state != Download.STATE_COMPLETED) continue
            if (!isSubtitleDownload(downloadId)) continue

            // Try to find the matching track
            val textTrack = textTracks.firstOrNull { "${it.url}" == download.request.uri.toString() } ?: continue
            includedSubtitles.add(textTrack.id)
        }

        return includedSubtitles
    }

    /**
     * Callbacks for content ids absent from the index are ignored. For the main download the
     * exception is replaced each time, so a later callback without one clears an earlier failure.
     */
    override fun onDownloadChanged(downloadManager: DownloadManager,
                                   download: Download,
                                   finalException: Exception?) {

        val downloadId = download.request.id
        val contentId = extractContentId(downloadId)
        val item = this.downloadIndex[contentId] ?: return
        if (isMainDownload(downloadId)) {
            // Main download callback
            item.mainDownload = download
            item.exception = finalException
        } else {
            // Sub download callback
            item.subDownloads[downloadId] = download
        }

        if (finalException != null) {
            logger.e("Failed to download ${download.request.uri}", finalException)
        }

        dispatchChanges(listOf(item))
    }

    /**
     * Removing the main download marks the item removed, while removing a sub-download only drops
     * its record. The item stays in the index in both cases.
     */
    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        val downloadId = download.request.id
        val contentId = extractContentId(downloadId)
        val item = this.downloadIndex[contentId] ?: return
        if (isMainDownload(downloadId)) {
            // Main download callback
            item.mainDownload = null
            item.removed = true
        } else {
            // Sub download callback
            item.subDownloads.remove(downloadId)
        }

        dispatchChanges(listOf(item))
    }

    /**
     * Every request of the item gets stop reason 1. The service is then started so the manager
     * applies the change.
     */
    override fun pause(contentId: String) {
        val item = this.downloadIndex[contentId] ?: return

        // Stop the main download
        val mainDownload = item.mainDownload
        if (mainDownload != null) {
            downloadManager.setStopReason(mainDownload.request.id, STOP_REASON_PAUSED)
        }

        // Stop each sub-download associated with the main download
        for (download in item.subDownloads.values) {
            downloadManager.setStopReason(download.request.id, STOP_REASON_PAUSED)
        }

        // Trigger the background service so it knows work is to be done
        triggerBackgroundService()
    }

    /**
     * The listener is removed first so no callbacks arrive during teardown. Pending coroutines are
     * cancelled before the manager is released, and the instance is not usable afterwards.
     */
    fun release() {
        downloadManager.removeListener(this)
        cancellationToken.cancel()
        downloadManager.release()
    }

    override fun removeEventListener(eventName: String, listener: EventListener) {
        listeners.removeEventListener(eventName, listener)
    }

    /**
     * Clears the stop reason on every request of the item, so each one becomes eligible to
     * download again once the network requirement is met.
     */
    override fun resume(contentId: String) {
        val item = this.downloadIndex[contentId] ?: return

        // Resume the main download
        val mainDownload = item.mainDownload
        if (mainDownload != null) {
            downloadManager.setStopReason(mainDownload.request.id, STOP_REASON_NONE)
        }

        // Restart each asset download associated with the main download
        for (download in item.subDownloads.values) {
            downloadManager.setStopReason(download.request.id, STOP_REASON_NONE)
        }

        // Trigger the background service so it knows work is to be done
        triggerBackgroundService()
    }
}
