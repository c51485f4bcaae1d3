/*
 * Obtains Widevine licenses from a Comcast entitlement endpoint and handles provisioning requests
 * for ExoPlayer's DRM session. The companion object builds ComcastDrmParameters from either a
 * license URI or a SourceDrmWidevineComcast. For the URI it reads the query; for the drm object it
 * reads the object's own fields first and the query as a fallback. executeKeyRequest wraps the DRM
 * challenge in a JSON body, POSTs it to the stored endpoint and decodes the base64 license from
 * the reply. executeProvisionRequest sends a GET instead. Both open a new data source from the
 * injected factory for each request.
 */
package com.drabelix.player.exoplayer

import android.net.Uri
import android.util.Base64
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.SourceDrmWidevineComcast
import com.drabelix.player.base.getString
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONObject

class ComcastDrmCallback (
    private val httpDataSourceFactory: HttpDataSource.Factory,
    private val parameters : ComcastDrmParameters) : MediaDrmCallback {

    /**
     * Derives the parameters from the license URI, so a URI whose query lacks releasePid makes
     * construction throw IllegalArgumentException.
     */
    constructor(httpDataSourceFactory: HttpDataSource.Factory, licenseUri : URI?) : this(httpDataSourceFactory,
            extractParameters(licenseUri))

    companion object {
        const val DEFAULT_ENDPOINT = "https://widevine.entitlement.theplatform.com/wv/web/ModularDrm?schema=1.0"

        // Falls back to DEFAULT_ENDPOINT when no URI is given. The query and fragment are dropped
        // from the stored endpoint because executeKeyRequest rebuilds the query itself.
        fun extractParameters(licenseUri : URI?): ComcastDrmParameters {
            val actualUri = licenseUri ?: URI(DEFAULT_ENDPOINT)
            val queryMap = getQueryMap(actualUri)
            val actualPath = fixPath(actualUri.path)

            val uri = URI(actualUri.scheme, actualUri.authority, actualPath, null, null)
            val releasePid = queryMap["releasePid"] ?: throw IllegalArgumentException("Missing releasePid for Comcast DRM")
            val account = queryMap["account"]
            val token = queryMap["token"]

            return ComcastDrmParameters(uri, releasePid, account, token)
        }

        // Unlike the URI overload, values set on the drm object win over same-named query
        // parameters, and the path is not passed through fixPath.
        fun extractParameters(drm : SourceDrmWidevineComcast): ComcastDrmParameters {
            val actualUri = drm.licenseServer ?: URI(DEFAULT_ENDPOINT)
            val queryMap = getQueryMap(actualUri)

            val uri = URI(actualUri.scheme, actualUri.authority, actualUri.path, null, null)
            val releasePid = drm.releasePid ?: queryMap["releasePid"] ?: throw IllegalArgumentException("Missing releasePid for Comcast DRM")
            val account = drm.account ?: queryMap["account"]
            val token = drm.token ?: queryMap["token"]

            return ComcastDrmParameters(uri, releasePid, account, token)
        }

        // Any path with this prefix collapses to it, so "/wv/web/ModularDrm/x" becomes
        // "/wv/web/ModularDrm"; other paths pass unchanged.
        fun fixPath(path: String): String {
            if (path.startsWith("/wv/web/ModularDrm")) {
                return "/wv/web/ModularDrm"
            }

            return path
        }

        // Splits the raw query so each key and value is URL-decoded separately. Pieces without '='
        // are skipped, a null query gives an empty map, and toMap keeps the last value for a
        // repeated key.
        fun getQueryMap(uri: URI) : Map<String, String> {
            val query = uri.rawQuery ?: ""
            val params = query.split('&').mapNotNull {
                val i = it.indexOf('=')
                if (i >= 0) {
                    val key = URLDecoder.decode(it.substring(0, i), "UTF-8")
                    val value = URLDecoder.decode(it.substring(i + 1), "UTF-8")
                    Pair(key, value)
                } else {
                    null
                }
            }
            return params.toMap()
        }
    }

    data class ComcastDrmParameters(val endpoint: URI, val releasePid : String, val account : String?, val token : String?)

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        val builder = parameters.endpoint.toUri().buildUpon()
        /**
         * Clears whatever query the endpoint carries before adding the fixed schema and form
         * parameters.
         */
        builder.clearQuery()
        builder.appendQueryParameter("schema", "1.0")
        builder.appendQueryParameter("form", "json")

        /**
         * Credentials are sent only as a pair; if either is null, neither is added.
         */
        if (parameters.account != null && parameters.token != null) {
            builder.appendQueryParameter("account", parameters.account)
            builder.appendQueryParameter("token", parameters.token)
        }

        /**
         * The binary challenge is base64-encoded so it fits in the JSON body, which reads
         * {"getWidevineLicense":{"releasePid":...,"widevineChallenge":...}}.
         */
        val b64 = Base64.encodeToString(request.data, Base64.NO_WRAP)

        val getWidevineLicense = JSONObject()
        getWidevineLicense.put("releasePid", parameters.releasePid)
        getWidevineLicense.put("widevineChallenge", b64)

        val postBody = JSONObject()
        postBody.put("getWidevineLicense", getWidevineLicense)

        val uri = builder.build()
        val br = postBody.toString().toByteArray()
        val mimeType = "application/json"

        val response = executePost(uri, mimeType, br)
        val responseJson = JSONObject(response.toString(Charsets.UTF_8))
        /**
         * Accepts the license either nested under getWidevineLicenseResponse or at the top level
         * of the reply.
         */
        val responseJson1 = responseJson.optJSONObject("getWidevineLicenseResponse") ?: responseJson
        val license = responseJson1.getString("license", null)
        return Base64.decode(license ?: "", Base64.DEFAULT)
    }

    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
        // Sends the provisioning payload, read as UTF-8 text, as the signedRequest query parameter
        // of the request's default URL.
        val uri = Uri.parse(request.defaultUrl).buildUpon()
                .appendQueryParameter("signedRequest", Util.fromUtf8Bytes(request.data)).build()
        return executeGet(uri)
    }

    /**
     * Creates a fresh data source per request and reads the whole body; the finally block closes
     * the stream even when reading throws.
     */
    private fun executeGet(uri: Uri) : ByteArray {
        val dataSource = httpDataSourceFactory.createDataSource()
        var dataSpec = DataSpec.Builder().setUri(uri).setHttpMethod(DataSpec.HTTP_METHOD_GET)
                .setFlags(DataSpec.FLAG_ALLOW_GZIP).build()
        val inputStream = DataSourceInputStream(dataSource, dataSpec)
        try {
            return Util.toByteArray(inputStream)
        } finally {
            Util.closeQuietly(inputStream)
        }
    }

    /**
     * Works like executeGet, but sends the request bytes as a POST body with the given
     * Content-Type header.
     */
    private fun executePost(uri: Uri, contentType: String, request : ByteArray) : ByteArray {
        val dataSource = httpDataSourceFactory.createDataSource()
        val headers = mapOf("Content-Type" to contentType)
        val dataSpec = DataSpec.Builder().setUri(uri).setHttpMethod(DataSpec.HTTP_METHOD_POST)
            .setHttpBody(request)
            .setHttpRequestHeaders(headers)
            .setFlags(DataSpec.FLAG_ALLOW_GZIP).build()
        val inputStream = DataSourceInputStream(dataSource, dataSpec)
        try {
            return Util.toByteArray(inputStream)
        } finally {
            Util.closeQuietly(inputStream)
        }
    }
}
