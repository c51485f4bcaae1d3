/*
 * Looks up a completed download request and the subtitle ids included with offline content.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.offline.DownloadRequest

interface OfflineContentProvider {
    fun getCompletedDownload(contentId: String): DownloadRequest?
    fun getIncludedSubtitles(contentId: String): Collection<String>
}
