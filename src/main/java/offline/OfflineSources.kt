/*
 * Looks up the downloader manager with the app context on every call, then asks it for a media
 * source by item id or by URI.
 */
package offline

import android.net.Uri
import com.calletro.downloader.DownloaderManager
import com.calletro.util.AppContext
import com.google.android.exoplayer2.source.MediaSource

/**
 * Media sources that read a downloaded item from the downloader's cache; null when the item was
 * not downloaded.
 */
object OfflineSources {
    fun getById(id: String): MediaSource? = downloads().createMediaSource(id)

    fun getByUri(uri: Uri): MediaSource? = downloads().createMediaSource(uri)

    private fun downloads() = DownloaderManager.getInstance(AppContext.get())
}
