/*
 * Implementers receive the entry id from JS with the download's state, on every change and on
 * removal.
 */
package com.calletro.downloader

/** Told of each download's changes and removal, by the id that JS knows it by. */
interface IDownloadListener {
    fun notifyChanged(entryId: String, download: DownloadState)

    fun notifyRemoved(entryId: String, download: DownloadState)
}
