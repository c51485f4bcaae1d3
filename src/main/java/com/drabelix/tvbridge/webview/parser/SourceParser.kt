/*
 * Turns a string sent from the web view into a player Source. stringToJson is the entry point. A
 * bare http or https URL becomes a Source holding only that URL. Other text is parsed as JSON:
 * objects with a streamUrl key go through parseContentModel, which resolves the MIME type and
 * nests parseDrmModel and parseSourceAuthorization for the DRM config. Any other object goes to
 * the shared DefaultSourceSerializer. Malformed JSON yields null.
 */
package com.drabelix.tvbridge.webview.parser

import com.drabelix.player.base.DefaultSourceSerializer
import com.drabelix.player.base.ManifestDash
import com.drabelix.player.base.ManifestHls
import com.drabelix.player.base.ManifestSmoothStreaming
import com.drabelix.player.base.MimeType
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceAuthorization
import com.drabelix.player.base.SourceAuthorizationHeaders
import com.drabelix.player.base.SourceDrm
import com.drabelix.player.base.SourceDrmPlayready
import com.drabelix.player.base.SourceDrmWidevine
import com.drabelix.player.base.VideoMp4
import com.drabelix.player.base.getObject
import com.drabelix.player.base.getString
import com.drabelix.tvbridge.global.utils.SourceDrmOverridden
import java.net.URI
import org.json.JSONException
import org.json.JSONObject

object SourceParser {
    private val sourceSerializer = DefaultSourceSerializer()
    val WIDEVINE_UUID = "edef8ba9-79d6-4ace-a3c8-27dcd51d21ed"
    val PLAYREADY_UUID = "9a04f079-9840-4286-ab92-e65be0885f95"

    // The short stream types that the bridge makes from a MIME type
    private val shortMimeTypes = mapOf(
        "mpd" to ManifestDash.mimeType, "m3u8" to ManifestHls.mimeType, "mp4" to VideoMp4.mimeType,
        "ism" to ManifestSmoothStreaming.mimeType, "mp3" to MimeType(MimeType.TYPE_AUDIO, "mpeg"))

    private fun parseContentModel(jsonSource: JSONObject): Source? {
        val sourceBuilder = Source.Builder()
        val streamUrl = jsonSource.getString("streamUrl", null) ?: return null

        // An empty streamUrl is rejected just like a missing one, so a Source built here always
        // carries a URL.
        if (streamUrl.isNotEmpty()) {
            sourceBuilder.url = URI(streamUrl)
        } else {
            return null
        }

        val streamType = jsonSource.getString("streamType", null)
        // A short type is looked up first, so "mpd" gives the DASH type. Any other value, such as
        // "video/mp4", is handed whole to MimeType.parse. With no streamType, the MIME type stays
        // null.
        val mimeType = streamType?.let { shortMimeTypes[it] ?: MimeType.parse(it) }
        sourceBuilder.mimeType = mimeType

        val drmConfig = jsonSource.getObject("drmConfig") { parseDrmModel(it) }
        if (drmConfig != null) {
            sourceBuilder.drm.add(drmConfig)
        }
        return sourceBuilder.build()
    }

    private fun parseDrmModel(jsonDrm: JSONObject): SourceDrm? {
        val drmSchemeUuid = jsonDrm.getString("drmSchemeUuid", null)
        val drmLicenseUrl = jsonDrm.getString("drmLicenseUrl", null)
        val drmLicenseUri = drmLicenseUrl?.let { URI(it) }
        val authorization = jsonDrm.getObject("drmCustomData") { parseSourceAuthorization(it) }
        // A missing override flag is read as false, so the config is not treated as overridden.
        val overrideDrmCallback = jsonDrm.optBoolean("overrideDrmCallback", false)

        // The scheme may be either a short name or the full UUID. Both are compared exactly, so an
        // uppercase UUID matches neither branch.
        val isWidevine = (drmSchemeUuid == "widevine" || drmSchemeUuid == WIDEVINE_UUID)
        val isPlayready = drmSchemeUuid == "playready" || drmSchemeUuid == PLAYREADY_UUID

        // The override branch is tested first, so a Widevine config with overrideDrmCallback true
        // becomes SourceDrmOverridden rather than SourceDrmWidevine. An unknown scheme without the
        // override gives null, and parseContentModel then adds no DRM.
        return when {
            overrideDrmCallback -> {
                SourceDrmOverridden.Builder().apply {
                    // For an overridden config with an unrecognised scheme, packageName is left
                    // null.
                    packageName = if (isWidevine) "com.widevine.alpha" else if (isPlayready) "com.microsoft.playready" else null
                    licenseServer = drmLicenseUri
                    this.authorization = authorization
                }.build()
            }
            isWidevine -> {
                SourceDrmWidevine.Builder().apply {
                    licenseServer = drmLicenseUri
                    this.authorization = authorization
                }.build()
            }

            isPlayready -> {
                SourceDrmPlayready.Builder().apply {
                    licenseServer = drmLicenseUri
                    this.authorization = authorization
                }.build()
            }

            else -> null
        }
    }

    private fun parseSourceAuthorization(jsonMap: JSONObject): SourceAuthorization {
        val authorizationHeaders = SourceAuthorizationHeaders.Builder()

        // Every key of the object becomes a header with its string value
        val keys = jsonMap.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonMap.getString(key)
            authorizationHeaders.headers[key] = value
        }

        return authorizationHeaders.build()
    }

    fun stringToJson(jsonString: String?): Source? {
        var sourceDetails: Source? = null
        jsonString?.let {
            if (it.isNotEmpty()) {
                // The prefix check runs on the raw string before any JSON parsing, so a plain URL
                // never reaches JSONObject. Leading whitespace stops the match.
                if(jsonString.startsWith("http://")||jsonString.startsWith("https://")){
                    val sourceBuilder = Source.Builder()
                    val streamUrl = jsonString
                    sourceBuilder.url = URI(streamUrl)
                    return sourceBuilder.build()
                }
                try {
                    val json = JSONObject(it)
                    // Only the presence of the key picks the format. For example, {"streamUrl":""}
                    // goes to parseContentModel and returns null; it does not fall back to the
                    // serializer.
                    sourceDetails = if (json.has("streamUrl")) {
                        parseContentModel(json)
                    } else {
                        sourceSerializer.toSource(json)
                    }
                } catch (je: JSONException) {
                    return null
                }
            }
        }
        // Still null here when the input was null or empty.
        return sourceDetails
    }
}
