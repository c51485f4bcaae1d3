/*
 * Turns the older download service's action file into DownloadRequest objects. readRequests checks
 * the file version, reads the action count and calls readRequest once per action on the same
 * stream, so each call must consume exactly one action's fields in order. exists and delete let a
 * caller check for the file and remove it after a successful read.
 */
package actionfile

import android.net.Uri
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.util.MimeTypes
import java.io.DataInputStream
import java.io.File
import java.io.IOException

/**
 * The download actions file of ExoPlayer's older download service: a version (0), a count, then
 * each action (type, version, URI, whether it removes, data, stream keys, custom cache key, id).
 * Remove actions are skipped; fields that older action versions lack take their defaults.
 */
class LegacyActionFile(private val file: File) {

    fun exists() = file.exists()

    fun delete() {
        file.delete()
    }

    @Throws(IOException::class)
    fun readRequests(): List<DownloadRequest> = DataInputStream(file.inputStream().buffered()).use { input ->
        val version = input.readInt()
        // Any version above 0 fails the whole read with an IOException before a single action is
        // read.
        if (version > 0) throw IOException("Unsupported action file version: $version")
        (0 until input.readInt()).mapNotNull { readRequest(input) }
    }

    private fun readRequest(input: DataInputStream): DownloadRequest? {
        val type = input.readUTF()
        val version = input.readInt()
        val uri = Uri.parse(input.readUTF())
        val isRemoveAction = input.readBoolean()
        val data = ByteArray(input.readInt()).also { input.readFully(it) }
        // Only the types in mimeTypes count as segmented; a progressive action also gets a null
        // MIME type from the same map.
        val segmented = type in mimeTypes
        // Version 0 progressive actions store no key count at all; e.g. a version 0 "hls" action
        // with 2 keys reads two ints per key and takes period index 0 for both.
        val keys = if (version == 0 && type == PROGRESSIVE) emptyList() else List(input.readInt()) {
            val periodIndex = if (version == 0 && (type == HLS || type == SS)) 0 else input.readInt()
            StreamKey(periodIndex, input.readInt(), input.readInt())
        }
        // Before version 2 a segmented action stores no cache-key flag, so e.g. a version 1 "dash"
        // action gets null while a version 1 progressive one still reads the flag.
        val customCacheKey = if (version < 2 && segmented) null else if (input.readBoolean()) input.readUTF() else null
        // Before version 3 no id is stored, so the custom cache key, or else the URI text, becomes
        // the id.
        val id = if (version < 3) customCacheKey ?: uri.toString() else input.readUTF()
        // The check comes only after every field is read, so the stream is left at the start of
        // the next action.
        if (isRemoveAction) return null
        return DownloadRequest.Builder(id, uri)
            .setMimeType(mimeTypes[type])
            .setStreamKeys(keys)
            .setCustomCacheKey(customCacheKey)
            .setData(data)
            .build()
    }

    private companion object {
        const val PROGRESSIVE = "progressive"
        const val HLS = "hls"
        const val SS = "ss"
        val mimeTypes = mapOf("dash" to MimeTypes.APPLICATION_MPD, HLS to MimeTypes.APPLICATION_M3U8, SS to MimeTypes.APPLICATION_SS)
    }
}
