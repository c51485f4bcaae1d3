/*
 * Handles only the delete broadcast: it parses the extra with Gson and sends DownloaderService one
 * remove command per value.
 */
package com.calletro.downloader.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.calletro.downloader.DownloaderService
import com.google.android.exoplayer2.offline.DownloadService
import com.google.gson.Gson

/**
 * The progress notification's delete action: removes the downloads that the notification shows
 * ("DOWNLOAD_ID", a JSON map of download names to request ids).
 */
class DownloaderNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloaderService.ACTION_DELETE) return
        // A missing extra ends the call; the map's keys, the names, are ignored.
        val downloads = Gson().fromJson(intent.getStringExtra("DOWNLOAD_ID") ?: return, Map::class.java)
        downloads.values.forEach {
            // Passing false sends the command as an ordinary service start, not a foreground one.
            DownloadService.sendRemoveDownload(context, DownloaderService::class.java, it.toString(), false)
        }
    }
}
