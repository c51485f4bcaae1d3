/*
 * Converts download request data between maps and JSON bytes, and reads the id, title and expiry
 * back from it.
 */
package common

import com.google.android.exoplayer2.offline.Download
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

/**
 * The data of a download request: the item that JS enqueued ({title, src, id, ...}) as JSON. The
 * item's "id" is the key that the downloader and JS know the download by; an "expiresAt" time in
 * epoch milliseconds, when the item has one, ends the download's life.
 */
object DownloadMetadataCodec {
    private val gson = Gson()
    private val mapType = object : TypeToken<Map<String, Any?>>() {}.type

    fun encode(dataMap: Map<String, Any?>): ByteArray = gson.toJson(dataMap).toByteArray()

    /** Null when the data holds no item with an id. */
    fun decode(data: ByteArray, download: Download? = null): Map<String, Any?>? = try {
        // Anything that is not a JSON object with a non-null id comes back as null, malformed JSON
        // included.
        gson.fromJson<Map<String, Any?>>(String(data), mapType)?.takeIf { it["id"] != null }
    } catch (e: JsonParseException) {
        null
    }

    /**
     * Gson reads JSON numbers as Double, so a numeric id 42 would print as 42.0. Whole numbers
     * become 42 again, while 4.5 stays 4.5 and strings pass unchanged.
     */
    fun keyOf(metadata: Map<String, Any?>) =
        metadata["id"].let { if (it is Double && it % 1.0 == 0.0) it.toLong().toString() else it.toString() }

    /**
     * An empty string when the data has no decodable id.
     */
    fun keyOfData(data: ByteArray) = decode(data)?.let(::keyOf) ?: ""

    fun decodeIdentifier(data: ByteArray) = keyOfData(data)

    fun decodeName(data: ByteArray) = decode(data)?.get("title") as? String

    fun isExpired(metadata: Map<String, Any?>) =
        (metadata["expiresAt"] as? Number)?.let { it.toLong() < System.currentTimeMillis() } ?: false
}
