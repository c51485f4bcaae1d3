/*
 * Event carrying a DownloadTask, as dispatched by DisabledOfflineService.downloadItem.
 */
package com.drabelix.player.base

data class DownloadEvent(val download: DownloadTask): Event()
