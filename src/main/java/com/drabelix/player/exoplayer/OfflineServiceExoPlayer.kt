/*
 * Runs the download manager of OfflineServiceManager inside a foreground Android service and posts
 * notifications for it. The manager is taken from the static factory, which must be set before the
 * system creates the service, or every access to it throws. Progress is shown in the foreground
 * notification under id 1. A nested listener posts a separate notification each time a download
 * completes or fails.
 */
package com.drabelix.player.exoplayer

import android.app.Notification
import android.content.Context
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.scheduler.Scheduler
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.util.Util
import org.json.JSONException
import org.json.JSONObject

/**
 * The final constructor argument is 0, so no channel description resource is passed to the base
 * class.
 */
internal class OfflineServiceExoPlayer : DownloadService(
        FOREGROUND_NOTIFICATION_ID, DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
        CHANNEL_ID, R.string.player24i_download_channel_name, 0) {

    companion object {
        /**
         * Must be assigned before the service starts; getDownloadManager reads it on every call.
         */
        var factory: PlayerFactoryExoPlayer? = null
        const val CHANNEL_ID = "player24i_download"
        /**
         * Also the base of the terminal notification ids, which start one above it so they never
         * replace the progress notification.
         */
        const val FOREGROUND_NOTIFICATION_ID = 1
        const val JOB_ID = 1
    }

    /**
     * Read through the downloadManager property in onCreate and onDestroy, so it builds or returns
     * the factory's offline service on each access.
     */
    override fun getDownloadManager() =
            factory?.getOfflineService(applicationContext)?.downloadManager ?: throw IllegalStateException("OfflineServiceExoPlayer.factory is not setup")

    private lateinit var notificationHelper: DownloadNotificationHelper;

    override fun getForegroundNotification(downloads: MutableList<Download>, notMetRequirements: Int): Notification {
        return notificationHelper.buildProgressNotification(this,
                R.drawable.exo_notification_small_icon, null, null, downloads, notMetRequirements)
    }

    /**
     * If constructing PlatformScheduler throws, no scheduler is returned. The service then has
     * nothing to restart it when requirements such as network become met again.
     */
    override fun getScheduler(): Scheduler? = try {
        PlatformScheduler(this, JOB_ID)
    } catch (e: RuntimeException) {
        null
    }

    /**
     * Both helpers are assigned before super.onCreate(), so they already exist once the base class
     * starts using the manager. The listener is added afterwards and removed in onDestroy before
     * the base class shuts down.
     */
    override fun onCreate() {
        notificationHelper = DownloadNotificationHelper(this, CHANNEL_ID)
        terminalHelper = TerminalNotificationHelper(applicationContext, notificationHelper)
        super.onCreate()
        downloadManager.addListener(terminalHelper)
    }

    override fun onDestroy() {
        downloadManager.removeListener(terminalHelper)
        super.onDestroy()
    }

    private lateinit var terminalHelper: TerminalNotificationHelper

    /**
     * nextNotificationId increases after each posted notification. For example, a first completion
     * posts id 2 and a later failure posts id 3, so earlier results stay visible.
     */
    private class TerminalNotificationHelper(
            private val context: Context,
            private val notificationHelper: DownloadNotificationHelper,
            private var nextNotificationId: Int = FOREGROUND_NOTIFICATION_ID + 1) : DownloadManager.Listener {
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
            // the request data holds the offline source as JSON; its metadata title names the notification
            val title = try {
                // Request data that is not valid JSON yields a null title instead of an exception.
                // A missing source, metadata or title key also gives null.
                JSONObject(Util.fromUtf8Bytes(download.request.data))
            } catch (e: JSONException) {
                null
            }?.optJSONObject("source")?.optJSONObject("metadata")?.optString("title", null)
            // Only the completed and failed states produce a notification. Queued, downloading,
            // stopped and removing changes post nothing.
            val notification = when (download.state) {
                Download.STATE_COMPLETED -> {
                    notificationHelper.buildDownloadCompletedNotification(context, R.drawable.exo_notification_small_icon,
                            null, title
                            ?: "Video")
                }
                Download.STATE_FAILED -> {
                    notificationHelper.buildDownloadFailedNotification(context, R.drawable.exo_notification_small_icon,
                            null, title
                            ?: "Video")
                }
                else -> null
            }
            if (notification != null) {
                NotificationUtil.setNotification(context, nextNotificationId++, notification)
            }
        }
    }
}
