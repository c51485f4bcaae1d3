/*
 * Listeners registered through addEventListener are kept in one EventDispatcher, and downloadItem
 * builds a failed DownloadTask and sends it to them as a DownloadEvent. The failed task is never
 * stored, so a listener must be added before downloadItem is called to learn of the failure.
 */
package com.drabelix.player.base

/**
 * An offline service for engines without download support. Every requested download
 * is reported as failed and all other operations do nothing.
 */
internal class DisabledOfflineService(): OfflineService {

    private val listeners: EventDispatcher = EventDispatcher()

    override fun addEventListener(eventName: String, listener: EventListener) {
        listeners.addEventListener(eventName, listener)
    }

    override fun cancel(contentId: String) {

    }

    override fun deleteItem(contentId: String) {

    }

    override fun downloadItem(source: Source, preferences: TrackRestrictions) {
        listeners.dispatch(DownloadEvent(DownloadTask.Builder().run {
            // Sources without an offline content id all report the same "unknown" id, so listeners
            // cannot tell such failures apart by id.
            contentId = source.offlineContentId ?: "unknown"
            this.source = source
            state = DownloadState.FAILED
            progress = 0.0
            failedReason = UnsupportedOperationException("Engine does not support downloads")
            build()
        }))
    }

    /**
     * Always empty, because failed tasks are only dispatched and never kept.
     */
    override fun getDownloads(): List<DownloadTask> {
        return listOf()
    }

    override fun pause(contentId: String) {

    }

    override fun removeEventListener(eventName: String, listener: EventListener) {
        listeners.removeEventListener(eventName, listener)
    }

    override fun resume(contentId: String) {

    }

}
