/*
 * Loads a poster image from a URI through the player's data source factory, so the image is
 * fetched with the player's source settings. The bytes are read on the IO dispatcher, then given
 * to Glide on the Main dispatcher, and the view is made visible. On failure the view is hidden and
 * cleared, also on Main.
 */
package com.drabelix.player.exoplayer

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URI
import java.util.concurrent.CancellationException

class SetImageUrlJob(
    private val player: PlayerExoPlayer,
    private val uri: URI,
    private val view: ImageView,
    private val manager: RequestManager
) {
    suspend operator fun invoke() {
        try {
            val factory = player.components.dataSourceFactory.buildDataSourceFactory(null).createDataSource()
            val spec = DataSpec.Builder().setUri(uri.toString()).build()
            val inputStream = DataSourceInputStream(factory, spec)
            val bytes = try {
                withContext(Dispatchers.IO) { Util.toByteArray(inputStream) }
            } finally {
                // The stream is closed whether or not the read succeeds.
                Util.closeQuietly(inputStream)
            }
            withContext(Dispatchers.Main) {
                view.visibility = View.VISIBLE
                manager.load(bytes).into(view)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown instead of being handled as a failed poster load.
            throw e
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                logger.w("Failed to load poster $uri", e)
                view.visibility = View.GONE
                // Both the drawable and Glide's request for this view are cleared so no earlier or
                // late-arriving poster shows while the view is hidden.
                view.setImageDrawable(null)
                manager.clear(view)
            }
        }
    }
}
