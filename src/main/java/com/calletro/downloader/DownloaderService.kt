/*
 * Runs the foreground download service for the shared DownloadManager owned by DownloaderManager.
 * At the set interval it builds one progress notification that summarises every active download,
 * and it passes the same list to DownloaderManager.update. As a DownloadManager listener it posts
 * a separate notification for each download that completes or fails. When notification permission
 * is granted it recreates the channel and refreshes the foreground notification. All notifications
 * come from one reused NotificationCompat.Builder inside DownloadNotificationHelper, so style and
 * actions set by one build carry into the next unless overwritten.
 */
package com.calletro.downloader

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import com.calletro.downloader.receiver.DownloaderNotificationReceiver
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import com.calletro.util.APLogger
import com.calletro.util.LocalizationHelper
import com.calletro.util.OSUtil
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson
import common.DownloadMetadataCodec
import events.subscribeObject
import events.unsubscribeObject

/**
 * The arguments are the foreground notification id 1, an update interval of 250 ms, the channel
 * id, and the channel name and description resources. The channel id must match the one used by
 * DownloadNotificationHelper and ensureChannel.
 */
internal class DownloaderService : DownloadService(
    1,
    250L,
    "download_channel",
    R.string.download_notifications_channel_name,
    R.string.download_notifications_channel_hint,
),
    DownloadManager.Listener {
    /**
     * Empty marker event delivered through the EventBus to onNotificationPermissionsGranted.
     */
    class NotificationPermissionsGrantedEvent

    /**
     * Assigned in onCreate after super.onCreate; every notification builder call goes through it.
     */
    private lateinit var notificationHelper: DownloadNotificationHelper

    private val gson: Gson by lazy { Gson() }

    /**
     * Each call resolves the singleton again, so onCreate and onDestroy add and remove this
     * listener on the same manager instance.
     */
    override fun getDownloadManager() = DownloaderManager.getInstance(applicationContext).downloadManager

    /**
     * DownloadService calls this while in the foreground with the current downloads; the list is
     * forwarded to DownloaderManager before the notification is built.
     */
    override fun getForegroundNotification(
        downloads: List<Download>,
        notMetRequirements: Int
    ): Notification {
        DownloaderManager.getInstance(applicationContext).update(downloads)
        return notificationHelper.buildProgressNotification(
            R.drawable.download_icon,
            null,
            downloads,
        )
    }

    /**
     * On API 21+ a PlatformScheduler with job id 1 lets the library restart the service when
     * download requirements are met again.
     */
    override fun getScheduler(): PlatformScheduler? = if (Util.SDK_INT >= 21) PlatformScheduler(this, 1) else null

    override fun onCreate() {
        APLogger.info("DownloadService", "Download service started")
        super.onCreate()
        notificationHelper = DownloadNotificationHelper(this@DownloaderService, "download_channel")
        // Paired with removeListener in onDestroy, so a destroyed service receives no more
        // onDownloadChanged calls.
        getDownloadManager().addListener(this)
        // The same tag must be used in onDestroy so the subscription is actually removed.
        EventBus.instance.subscribeObject(this, "NotificationPermissionHelper")
    }

    override fun onDestroy() {
        EventBus.instance.unsubscribeObject(this, "NotificationPermissionHelper")
        getDownloadManager().removeListener(this)
        super.onDestroy()
    }

    /**
     * Recreates the channel, then forces an immediate rebuild of the foreground notification
     * instead of waiting for the next interval tick.
     */
    @Subscribe
    fun onNotificationPermissionsGranted(event: NotificationPermissionsGrantedEvent) {
        ensureChannel(this)
        invalidateForegroundNotification()
    }

    /**
     * Only COMPLETED and FAILED produce a notification; every other state leaves notification
     * null.
     */
    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        val notification = when (download.state) {
            Download.STATE_COMPLETED -> {
                getDownloadName(download)
                    .also { name -> APLogger.info("DownloadService", "Download $name completed") }
                    .let { name -> notificationHelper.buildDownloadCompletedNotification(R.drawable.download_icon, null, name) }
            }

            Download.STATE_FAILED -> {
                getDownloadName(download).also { name ->
                    APLogger.error(
                        "DownloadService",
                        "Download $name failed: ${download.failureReason}",
                    )
                }.let { name ->
                    notificationHelper.buildDownloadFailedNotification(R.drawable.download_icon, null, name)
                }
            }

            else -> null // do nothing
        }

        // Returns before the id is advanced, so states with no notification use up no ids.
        notification ?: return

        // The counter starts at 1 and is incremented first, so these notifications get ids 2, 3
        // and so on. They never replace the foreground notification (id 1), and each result stays
        // visible on its own.
        notificationId++
        NotificationUtil.setNotification(this, notificationId, notification)
    }

    /**
     * The name comes from the request's data bytes; when decoding yields null an empty string is
     * used.
     */
    private fun getDownloadName(download: Download): String {
        val metadata = download.request.data

        return DownloadMetadataCodec.decodeName(metadata) ?: ""
    }

    /**
     * Inner class so it can use the service's getString, resources and the companion's
     * localizationPluginId.
     */
    private inner class DownloadNotificationHelper(
        context: Context,
        channelId: String,
    ) {
        private val context: Context
        private val notificationBuilder: NotificationCompat.Builder
        private val localization: LocalizationHelper

        init {
            this.context = context.applicationContext
            // One builder for the service's lifetime; every build method mutates it and then calls
            // build.
            notificationBuilder = NotificationCompat.Builder(context, channelId)
            localization = LocalizationHelper.fromPluginId(localizationPluginId)
        }

        fun buildProgressNotification(
            smallIcon: Int,
            contentIntent: PendingIntent?,
            downloads: List<Download>
        ): Notification {
            // Sum of percentDownloaded (0..100) over DOWNLOADING and RESTARTING entries; divided
            // by readyDownloads below to get the average.
            var maxProgress = 0f

            var displayJustStartedGui: Boolean = true
            // Maps download name to request id for every download, including removing ones.
            // LinkedHashMap keeps first insertion order, so the first download's name is used as
            // the description. A later download with the same name replaces the id but keeps the
            // original position.
            val internalDownloadStates: MutableMap<String, String> = LinkedHashMap()
            var hasDownloadProgress = false
            var readyDownloads = 0
            var totalDownloadPercentage = 0L
            var totalProgressive = 0L

            val intent = Intent(context, DownloaderNotificationReceiver::class.java)
            intent.action = ACTION_DELETE
            for (download in downloads) {
                val downloadName = getDownloadName(download)
                val downloadUri: String = download.request.id
                internalDownloadStates[downloadName] = downloadUri

                if (download.state != Download.STATE_REMOVING) {
                    when (download.state) {
                        Download.STATE_RESTARTING,
                        Download.STATE_DOWNLOADING,
                        -> {
                            // percentDownloaded is -1 (C.PERCENTAGE_UNSET) when unknown; such
                            // downloads still count in readyDownloads but add nothing to
                            // maxProgress.
                            val progress = download.percentDownloaded
                            if (progress != -1f) {
                                maxProgress += progress
                                displayJustStartedGui = false
                            }
                            if (download.bytesDownloaded > 0) {
                                hasDownloadProgress = true
                            }
                            readyDownloads++
                            if (download.state == Download.STATE_DOWNLOADING) {
                                // Only DOWNLOADING entries feed the MB text; RESTARTING ones count
                                // toward the bar only.
                                totalProgressive += download.bytesDownloaded
                                // Without a known length the total is estimated from bytes and
                                // percent, e.g. 50 MB at 25% gives 200 MB; at 0% nothing is known
                                // yet. The estimate goes into a total of bytes, not a percentage.
                                totalDownloadPercentage += if (download.contentLength != C.LENGTH_UNSET.toLong()) download.contentLength else if (download.percentDownloaded > 0) (download.bytesDownloaded / download.percentDownloaded * 100).toLong() else 0L

                                // Listeners are told about progress here only when the length is
                                // unknown or the media is progressive; the state carries
                                // DownloaderTracker.normProgress of percentDownloaded.
                                if (C.LENGTH_UNSET.toLong() == download.contentLength ||
                                    isProgressiveDownload(download)
                                ) {
                                    DownloadMetadataCodec.decodeIdentifier(download.request.data)
                                        .let { metadata ->
                                            DownloaderManager
                                                .getInstance(this@DownloaderService)
                                                .getListener()
                                                ?.notifyChanged(
                                                    metadata,
                                                    DownloadState(
                                                        download.state,
                                                        DownloaderTracker.normProgress(download.percentDownloaded),
                                                    ),
                                                )
                                        }
                                }
                            }
                        }
                    }
                }
            }

            // Example: two downloads at 40% and 60% give maxProgress 100 and readyDownloads 2, so
            // progress is 50. The bar is indeterminate when nothing is downloading, or when no
            // percent was known yet but some bytes arrived. With no known percent and no bytes, it
            // shows a determinate bar at 0.
            val progress: Int
            val indeterminate: Boolean
            if (readyDownloads > 0) {
                indeterminate = displayJustStartedGui && hasDownloadProgress
                progress = (maxProgress / readyDownloads.toFloat()).toInt()
            } else {
                indeterminate = true
                progress = 0
            }

            // The receiver gets the whole name-to-id map as JSON under DOWNLOAD_ID.
            intent.putExtra("DOWNLOAD_ID", gson.toJson(internalDownloadStates))

            // API 31+ requires an explicit mutability flag; FLAG_UPDATE_CURRENT refreshes the
            // extras of the existing PendingIntent.
            val pendingFlags = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else -> PendingIntent.FLAG_UPDATE_CURRENT
            }

            // Request code 0 and the same intent action identify the same PendingIntent each time.
            // The cancel action added once in setCancelAction therefore still delivers the latest
            // map.
            val pendingIntent =
                PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    pendingFlags
                )

            // Empty when downloads is empty.
            val downloadDescription = (internalDownloadStates.keys.firstOrNull() ?: "")
            return buildNotification(
                smallIcon,
                contentIntent,
                if (totalDownloadPercentage > 0L) {
                    // Step is 1024, so bytes are divided by 1024 twice with integer division. For
                    // example, 52,428,800 of 209,715,200 bytes reads "name: 50/200 MB". When no
                    // total could be worked out, only the name is shown.
                    val step = 1 shl 10
                    "$downloadDescription: ${(totalProgressive / step / step)}/${(totalDownloadPercentage / step / step)} MB"
                } else {
                    downloadDescription
                },
                null,
                100,
                progress,
                indeterminate,
                true,
                false,
                pendingIntent,
            )
        }

        /**
         * The localization lookup gets the key and the built-in string resource; the download name
         * becomes the message.
         */
        fun buildDownloadCompletedNotification(
            smallIcon: Int,
            contentIntent: PendingIntent?,
            message: String,
        ): Notification = buildStaticNotification(
            smallIcon,
            contentIntent,
            message,
            localization["msg_download_completed", getString(R.string.exo_download_completed)],
        )

        fun buildDownloadFailedNotification(
            smallIcon: Int,
            contentIntent: PendingIntent?,
            message: String,
        ): Notification = buildStaticNotification(
            smallIcon,
            contentIntent,
            message,
            localization["msg_download_failed", getString(R.string.exo_download_failed)],
        )

        /**
         * The message is not set as content text; it reaches the notification only through
         * BigTextStyle in applyCustomLayouts.
         */
        fun buildNotification(
            smallIcon: Int,
            contentIntent: PendingIntent?,
            message: String?,
            title: String?,
            maxProgress: Int,
            currentProgress: Int,
            indeterminateProgress: Boolean,
            ongoing: Boolean,
            onlyAlertOnce: Boolean,
            cancelIntent: PendingIntent?,
        ): Notification {
            notificationBuilder.setSmallIcon(smallIcon)
            notificationBuilder.setContentTitle(if (TextUtils.isEmpty(title)) null else title)
            notificationBuilder.setContentIntent(contentIntent)
            // Runs on every build, so the style always reflects the current message and resources.
            applyCustomLayouts(message)
            notificationBuilder.setProgress(maxProgress, currentProgress, indeterminateProgress)
            notificationBuilder.setOngoing(ongoing)
            notificationBuilder.setOnlyAlertOnce(onlyAlertOnce)
            setCancelAction(cancelIntent)
            return notificationBuilder.build()
        }

        /**
         * TYPE_OTHER means the uri and mimeType match none of DASH, HLS, SmoothStreaming or RTSP.
         */
        fun isProgressiveDownload(download: Download): Boolean = C.TYPE_OTHER ==
            Util.inferContentTypeForUriAndMimeType(
                download.request.uri,
                download.request.mimeType,
            )

        /**
         * mActions is a restricted field of NotificationCompat.Builder, hence the lint
         * suppression.
         */
        @SuppressLint("RestrictedApi")
        fun setCancelAction(cancelIntent: PendingIntent?) {
            // The cancel action is added only when the builder has none, so repeated progress
            // builds never stack duplicates.
            if (notificationBuilder.mActions.size == 0 && cancelIntent != null) {
                notificationBuilder.addAction(
                    0,
                    context.getString(android.R.string.cancel),
                    cancelIntent,
                )
            } else if (cancelIntent == null) {
                // Static notifications pass null, which clears the cancel action left by a
                // progress build on the shared builder; the next progress build then adds it
                // again.
                notificationBuilder.mActions.clear()
            }
        }

        fun applyColor() {
            val colorResourceIdentifier = OSUtil.getColorResourceIdentifier("downloader_notification_color")

            // An identifier of 0 is treated as the resource being absent, leaving the default
            // color.
            if (colorResourceIdentifier != 0) {
                notificationBuilder.setColor(resources.getColor(colorResourceIdentifier))
            }
        }

        fun applyCustomLayouts(message: String?) {
            val layoutSmall = OSUtil.getLayoutResourceIdentifier("downloader_notification_small")
            val layoutBigResourceIdentifier = OSUtil.getLayoutResourceIdentifier("downloader_notification_large")

            // The custom layouts need API 24+ and both layouts present; otherwise a BigTextStyle
            // of the message is used, or no style when message is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && layoutSmall != 0 && layoutBigResourceIdentifier != 0) {
                val small = RemoteViews(context.packageName, layoutSmall)
                val large = RemoteViews(context.packageName, layoutBigResourceIdentifier)
                notificationBuilder
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(small)
                    .setCustomBigContentView(large)
            } else {
                notificationBuilder.setStyle(message?.let { NotificationCompat.BigTextStyle().bigText(it) })
            }
            applyColor()
        }

        /**
         * Arguments 0, 0, false remove the progress bar; the notification is dismissible, alerts
         * once, and drops the cancel action.
         */
        fun buildStaticNotification(
            smallIcon: Int,
            contentIntent: PendingIntent?,
            message: String?,
            title: String?,
        ): Notification = buildNotification(
            smallIcon,
            contentIntent,
            message,
            title,
            0,
            0,
            false,
            false,
            true,
            null,
        )
    }

    companion object {
        const val ACTION_DELETE = "ACTION_DELETE"
        /**
         * Companion state, so the counter survives service restarts within the same process; the
         * first posted id is 2.
         */
        private var notificationId = 1

        /**
         * Read once when DownloadNotificationHelper is constructed in onCreate.
         */
        private var localizationPluginId = "offline-content-button"

        /**
         * Uses the same channel id and resources as the service constructor, with low importance.
         */
        fun ensureChannel(context: Context) {
            NotificationUtil.createNotificationChannel(
                context,
                "download_channel",
                R.string.download_notifications_channel_name,
                R.string.download_notifications_channel_hint,
                NotificationUtil.IMPORTANCE_LOW
            )
        }
    }
}
