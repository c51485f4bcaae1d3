/*
 * Holds one download's state code, optional progress, message and final exception.
 */
package com.calletro.downloader

data class DownloadState(
    val state: Int,
    val progress: Float? = null,
    val message: String? = null,
    val finalException: Exception? = null
)
