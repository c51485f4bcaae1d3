/*
 * Contract for managing offline downloads keyed by content id: start a download from a Source with
 * track restrictions, then pause, resume, cancel or delete it, list the current tasks, and add or
 * remove listeners for named events.
 */
package com.drabelix.player.base

interface OfflineService {
    fun addEventListener(eventName: String, listener: EventListener)
    fun downloadItem(source: Source, preferences: TrackRestrictions)
    fun pause(contentId: String)
    fun resume(contentId: String)
    fun cancel(contentId: String)
    fun deleteItem(contentId: String)
    fun getDownloads(): List<DownloadTask>
    fun removeEventListener(eventName: String, listener: EventListener)
}
