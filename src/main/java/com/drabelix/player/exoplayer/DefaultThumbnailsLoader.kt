/*
 * Loads a thumbnail image as its MIME type and raw bytes. loadImage moves the blocking read onto
 * the IO dispatcher. loadImageSync opens the URI through a new DataSource, reads the Content-Type
 * header and the whole body, and closes the stream even when reading fails.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.impl.ThumbnailPropertyLoader
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DefaultThumbnailsLoader(private val dataSourceFactory: DataSource.Factory) : ThumbnailPropertyLoader {

    private fun loadImageSync(uri: URI): Pair<MimeType?, ByteArray> {
        val dataSource = dataSourceFactory.createDataSource()
        val dataSpec = DataSpec(uri.toUri())
        val dataInputStream = DataSourceInputStream(dataSource, dataSpec)
        try {
            dataInputStream.open()
            // Headers are read after open because they come from the opened source; a missing
            // header passes null to MimeType.parse.
            val contentType = dataSource.responseHeaders["Content-Type"]?.firstOrNull()
            return Pair(MimeType.parse(contentType), Util.toByteArray(dataInputStream))
        } finally {
            Util.closeQuietly(dataInputStream)
        }
    }

    override suspend fun loadImage(uri: URI): Pair<MimeType?, ByteArray> {
        return withContext(Dispatchers.IO) { loadImageSync(uri) }
    }

}
