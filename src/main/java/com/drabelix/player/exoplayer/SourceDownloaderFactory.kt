/*
 * Builds an ExoPlayer downloader for an offline download request by reading a serialized Source
 * back out of the request's JSON payload. The source's URL and MIME type, either declared or
 * inferred from the URL, pick a DASH, HLS, SmoothStreaming or progressive downloader. Every
 * downloader reads through a data source factory built from the source's authorization.
 */
package com.drabelix.player.exoplayer

import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.Downloader
import com.google.android.exoplayer2.offline.DownloaderFactory
import com.google.android.exoplayer2.offline.ProgressiveDownloader
import com.google.android.exoplayer2.source.dash.offline.DashDownloader
import com.google.android.exoplayer2.source.hls.offline.HlsDownloader
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser
import com.google.android.exoplayer2.source.smoothstreaming.offline.SsDownloader
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.ManifestDash
import com.drabelix.player.base.ManifestHls
import com.drabelix.player.base.ManifestSmoothStreaming
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceSerializer
import com.drabelix.player.base.VideoMp4

import org.json.JSONObject

class SourceDownloaderFactory(
  private val serializer: SourceSerializer,
  private val dataSourceProvider: AuthorizedDataSourceProvider
) : DownloaderFactory {
  /**
   * Falls back on the URI's path: a URL ending in .mpd maps to DASH and one ending in .m3u8 maps
   * to HLS. Anything unrecognised is treated as MP4.
   */
  private fun detectMimeType(uri: Uri): MimeType  {
    return when (Util.inferContentType(uri)) {
      C.TYPE_SS -> ManifestSmoothStreaming.mimeType
      C.TYPE_DASH -> ManifestDash.mimeType
      C.TYPE_HLS -> ManifestHls.mimeType
      else -> VideoMp4.mimeType
    }
  }

  override fun createDownloader(downloadRequest: DownloadRequest): Downloader {
    // The request data must be UTF-8 JSON holding a "source" object; org.json throws JSONException
    // if the text is malformed or the key is missing.
    val jsonTree = JSONObject(Util.fromUtf8Bytes(downloadRequest.data))
    val jsonObject = jsonTree.getJSONObject("source")
    val source: Source = serializer.toSource(jsonObject)
    val url = source.url?.toString()?.let { Uri.parse(it) }
      ?: throw IllegalArgumentException("Missing stream URL")
    // A declared MIME type wins over inference from the URL.
    val mimeType = source.mimeType ?: detectMimeType(url)
    val mediaItem = MediaItemConverter.convertSource(source, downloadRequest)
    val dataSourceFactory = dataSourceProvider.buildDataSourceFactory(source.authorization)
    return when {
      ManifestDash.matches(mimeType) -> DashDownloader(mediaItem, dataSourceFactory)

      // Tasks run directly on the calling thread through the inline executor lambda, and playlists
      // are parsed by MatroskaHlsPlaylistParser wrapping the stock HlsPlaylistParser.
      ManifestHls.matches(mimeType) -> HlsDownloader(
        mediaItem,
        MatroskaHlsPlaylistParser(HlsPlaylistParser()),
        dataSourceFactory,
        { runnable -> runnable.run() }
      )
      ManifestSmoothStreaming.matches(mimeType) -> SsDownloader(mediaItem, dataSourceFactory)

      else -> ProgressiveDownloader(mediaItem, dataSourceFactory)
    }
  }
}
