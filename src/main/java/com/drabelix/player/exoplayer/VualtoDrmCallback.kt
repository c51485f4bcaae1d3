package com.drabelix.player.exoplayer

import android.net.Uri
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.SourceDrmWidevineVualto
import java.net.URI
import java.net.URLDecoder
import java.util.UUID
import kotlin.text.RegexOption.IGNORE_CASE
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vualto Drm Callback. Sends key requests as JSON carrying the license token and the kid.
 */
class VualtoDrmCallback(
    private val httpDataSourceFactory: HttpDataSource.Factory,
    private val parameters: VualtoDrmParameters
) :
    MediaDrmCallback {

    companion object {

        /**
         * Default Vualto DRM Proxy endpoint
         */
        const val DEFAULT_ENDPOINT = "https://widevine-proxy.drm.technology/proxy"

        /**
         * Builds the Vualto DRM parameters from the license server of the given source DRM.
         *
         * @param streamUrl             The stream manifest URL.
         * @param drm                   Source @SourceDrmWidevineVualto from the play parameters.
         * @return A new instance of @VualtoDrmParameters configured and ready to execute license requests.
         * The VualtoDrmParameters holds information about: Endpoint, License token and Kid
         */
        fun extractParameters(streamUrl: URI?, drm: SourceDrmWidevineVualto): VualtoDrmParameters =
            drm.licenseServer?.let { uri ->
                val queryMap = uri.getQueryMap()
                // Dropping the query and fragment leaves the bare endpoint, so the token and kid
                // go in the JSON body rather than the URL.
                val endpointDrm = URI(uri.scheme, uri.authority, uri.path, null, null)
                // A token or kid set on the source DRM wins over the one in the license server
                // query.
                val tokenDrm = drm.token ?: queryMap["token"]
                val kid = drm.kid ?: queryMap["kid"]
                VualtoDrmParameters(endpointDrm, tokenDrm, kid, streamUrl)
            } ?: run {
                // With no license server, the Vualto proxy is used. Its query holds no token or kid,
                // so both come only from the source DRM.
                val uri =
                    URI(DEFAULT_ENDPOINT)
                val queryMap = uri.getQueryMap()
                val endpointDrm = URI(uri.scheme, uri.authority, uri.path, null, null)
                val tokenDrm = drm.token ?: queryMap["token"]
                val kid = drm.kid ?: queryMap["kid"]
                VualtoDrmParameters(endpointDrm, tokenDrm, kid, streamUrl)
            }


        /**
         * Builds the Vualto DRM parameters from the given license server URI.
         *
         * @param streamUrl             The video stream URI.
         * @param licenseServer         The URL of the Vualto Drm License Server.
         * @return A new instance of @VualtoDrmParameters configured and ready to execute license requests.
         * The VualtoDrmParameters holds information about: Endpoint, License token and Kid
         */
        fun extractParameters(streamUrl: URI?, licenseServer: URI?): VualtoDrmParameters =
            // if license server is present, extract required parameters
            licenseServer?.let { uri ->
                val queryMap = uri.getQueryMap()
                val endpointDrm = URI(uri.scheme, uri.authority, uri.path, null, null)
                VualtoDrmParameters(
                    endpointDrm,
                    queryMap["token"],
                    queryMap["kid"],
                    streamUrl
                )
            }
                ?: run {
                    // else use default values to build a valid DrmCallback
                    val uri = URI(DEFAULT_ENDPOINT)
                    // Without a license server, token and kid are null, so the kid can only come
                    // from the manifest.
                    VualtoDrmParameters(uri, null, null, streamUrl)
                }

        /**
         * A missing query gives one empty piece with no '=', which is dropped, so the result is an
         * empty map. Pieces without '=' are skipped. When a key repeats, toMap keeps the last
         * value.
         */
        fun URI.getQueryMap(): Map<String, String> =
            (query ?: "").split('&')
                .mapNotNull { kv ->
                    kv.indexOf('=').let { p ->
                        if (p < 0) null
                        else {
                            // The key ends at the first '=' only, so a value that itself holds '='
                            // stays whole. Both parts are URL-decoded as UTF-8, so "kid=a%3Db"
                            // gives "kid" to "a=b".
                            URLDecoder.decode(kv.substring(0, p), "UTF-8") to URLDecoder.decode(
                                kv.substring(p + 1),
                                "UTF-8"
                            )
                        }
                    }
                }
                .toMap()

        /**
         * The lookbehind and lookahead keep the quotes out of the match, so group 1 holds only the
         * text between the quotes after default_kid=. The lazy match stops at the first closing
         * quote.
         */
        private val KID_REGEX =
            Regex("(?<=default_kid=\")(.*?)(?=\")(.*)", IGNORE_CASE)


    }

    private fun executeGet(uri: Uri): ByteArray {
        val source = httpDataSourceFactory.createDataSource()
        val dataSpec = DataSpec.Builder()
            .setUri(uri)
            .setHttpMethod(DataSpec.HTTP_METHOD_GET)
            .setFlags(DataSpec.FLAG_ALLOW_GZIP)
            .build()
        // The stream opens the data source when it is first read. The finally block closes it even
        // when the read fails.
        val inputStream = DataSourceInputStream(source, dataSpec)
        try {
            return Util.toByteArray(inputStream)
        } finally {
            Util.closeQuietly(inputStream)
        }
    }

    private fun executePost(
        uri: Uri,
        contentType: String,
        request: ByteArray
    ): ByteArray {
        val source = httpDataSourceFactory.createDataSource()
        // The vuplay-version header is sent with every POST along with the given content type.
        val headers = mapOf(
            "vuplay-version" to "vudrm-widevine Android v0.2.0 (91)",
            "Content-Type" to contentType
        )
        val dataSpec = DataSpec.Builder()
            .setUri(uri)
            .setHttpMethod(DataSpec.HTTP_METHOD_POST)
            .setHttpBody(request)
            .setHttpRequestHeaders(headers)
            .setFlags(DataSpec.FLAG_ALLOW_GZIP)
            .build()
        val inputStream = DataSourceInputStream(source, dataSpec)
        try {
            return Util.toByteArray(inputStream)
        } finally {
            Util.closeQuietly(inputStream)
        }
    }


    // Uses the configured kid, otherwise reads the default_kid attribute from the manifest
    private fun retrieveKid(): String? =
        parameters.kid ?: parameters.manifestURI?.toUri()?.let { uri ->
            executeGet(uri).let { String(it) }
                .let { manifest ->
                    KID_REGEX.find(manifest)?.let { it.groupValues[1] }
                }
        }


    /**
     * Executes a key request using executePost(Uri, String, ByteArray).
     * Add to the data: the token and the kid
     */
    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        // This can run a GET on the manifest before the key request. The kid is null when there is
        // no configured kid, no manifest URI, or no match.
        val kid = retrieveKid()
        return JSONObject().also {
            it.put("token", parameters.token)
            // Each request byte goes in as an unsigned int from 0 to 255, not a signed Kotlin
            // Byte, so 0xFF is sent as 255 rather than -1.
            it.put("drm_info", JSONArray().also { arr ->
                for (byte in request.data) arr.put(byte.toInt() and 0xFF) // Convertir a tipo 'int'
            })
            // JSONObject.put with a null value removes the key, so a null token or kid is left out
            // of the body.
            it.put("kid", kid)
        }.let { json ->
            executePost(
                uri = parameters.endpoint.toUri(),
                contentType = "application/json",
                request = json.toString().toByteArray()
            )
        }
    }


    /**
     * The provision data is added as the signedRequest query parameter of the default URL and
     * fetched with a GET.
     */
    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray =
        Uri.parse(request.defaultUrl)
            .buildUpon()
            .appendQueryParameter("signedRequest", Util.fromUtf8Bytes(request.data))
            .build().let(::executeGet)

    data class VualtoDrmParameters(
        val endpoint: URI,
        val token: String?,
        val kid: String?,
        val manifestURI: URI?
    )
}
