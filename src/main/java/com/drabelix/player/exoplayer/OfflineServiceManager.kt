package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.offline.DownloadHelper
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the blocking license download on the IO dispatcher; its exceptions reach the caller.
 */
internal suspend inline fun OfflineLicenseHelper.downloadLicenseAsync(format: Format): ByteArray =
        withContext(Dispatchers.IO) {
            downloadLicense(format)
        }

/**
 * Suspends until prepare calls back once, resuming normally on success or throwing the IOException
 * on failure.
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
