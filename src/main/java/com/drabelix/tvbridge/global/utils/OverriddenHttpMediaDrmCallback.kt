/*
 * Fetches DRM licenses and device provisioning responses over HTTP for a DRM session. A key
 * request picks a license URL, adds the Base64 challenge to its query string and sends a GET. The
 * answer is read as JSON, and the license is taken out of it and Base64-decoded. Provisioning
 * instead POSTs to the platform's default URL through the injected HttpDataSource.Factory. The
 * only state is the three constructor values, so the callback keeps nothing between requests.
 */
package com.drabelix.tvbridge.global.utils

import android.net.Uri
import android.util.Base64
import android.util.Log

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

class OverriddenHttpMediaDrmCallback(private val defaultLicenseUrl: String?, private val forceDefaultLicenseUrl: Boolean, private val dataSourceFactory: HttpDataSource.Factory
) : MediaDrmCallback {

    companion object {
        private const val TAG = "DrmCallback"

        /**
         * Reads the whole response body line by line with the line breaks dropped. It then returns
         * the Base64-decoded value of getWidevineLicenseResponse.license. A malformed URL, an I/O
         * error or a JSON error yields an empty array instead of an exception.
         */
        private fun executeGet(urlString: String): ByteArray {
            return try {
                val url = URL(urlString)
                val connection =
                    url.openConnection()
                val inputStream =
                    BufferedReader(InputStreamReader(connection.getInputStream()))
                val sb = StringBuilder()
                var line: String?
                while (inputStream.readLine()
                        .also { line = it } != null
                ) {
                    sb.append(line)
                }
                inputStream.close()
                // The body must be a JSON object holding getWidevineLicenseResponse with a string
                // field license, or a JSONException ends in the empty-array result.
                val jsonObject = JSONObject(sb.toString())
                Base64.decode(
                    jsonObject.getJSONObject("getWidevineLicenseResponse").getString("license"),
                    Base64.NO_WRAP
                )
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                byteArrayOf()
            } catch (e: IOException) {
                e.printStackTrace()
                byteArrayOf()
            } catch (e: JSONException) {
                e.printStackTrace()
                byteArrayOf()
            }
        }

        /**
         * Sends data as a POST body with gzip allowed, adds any headers both to the data source
         * and to the DataSpec, and returns the full response bytes.
         */
        private fun executePost(dataSourceFactory: HttpDataSource.Factory, url: String, data: ByteArray, requestProperties: Map<String,String>?): ByteArray {
            Log.d(TAG, "executePost")
            val dataSource = dataSourceFactory.createDataSource()
            requestProperties?.forEach { entry ->
                dataSource.setRequestProperty(entry.key, entry.value)
            }
            val dataSourceInputStream = DataSourceInputStream(
                dataSource,
                DataSpec.Builder()
                    .setUri(Uri.parse(url))
                    .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                    .setHttpMethod(DataSpec.HTTP_METHOD_POST)
                    .setHttpBody(data)
                    .setHttpRequestHeaders(requestProperties ?: emptyMap())
                    .build()
            )
            // The stream is closed even when reading throws, and the exception still reaches the
            // caller.
            return try {
                `Util`.toByteArray(dataSourceInputStream)
            } finally {
                `Util`.closeQuietly(dataSourceInputStream)
            }
        }

        fun appendQuery(url: String?, appendQuery: String): String {
            val oldUri = Uri.parse(url)
            val newQuery: String = when (val oldQuery = oldUri.query) {
                null -> appendQuery
                else -> "$oldQuery&$appendQuery"
            }
            return "${oldUri.scheme}://${oldUri.authority}${oldUri.path}?$newQuery"
        }
    }

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        Log.d(TAG, "executeKeyRequest")
        var licenseServerUrl: String? = request.licenseServerUrl
        // The default URL replaces the request's URL when forcing is on, or when the request
        // supplies no URL or an empty one.
        if (forceDefaultLicenseUrl || licenseServerUrl.isNullOrEmpty()) {
            licenseServerUrl = defaultLicenseUrl
        }

        val requestProperties: MutableMap<String, String> = HashMap()
        // Default headers
        requestProperties["Content-Type"] = "text/plain"

        if (C.PLAYREADY_UUID == uuid) {
            requestProperties["SOAPAction"] = "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense"
        }

        // The challenge is sent as a query parameter of a GET request
        val data = request.data
        // NO_WRAP keeps the Base64 challenge on one line, and URL-encoding turns its '+', '/' and
        // '=' characters into escapes so they survive as a query value.
        val widevineChallenge: String = URLEncoder.encode(Base64.encodeToString(data, Base64.NO_WRAP), "UTF-8")
        return executeGet(appendQuery(licenseServerUrl, "_widevineChallenge=$widevineChallenge"))
    }

    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
        Log.d(TAG, "executeProvisionRequest")
        // The signed request is appended after "&", so the default URL is expected to already
        // carry a query. The request bytes are turned into text with the platform default charset.
        val url = request.defaultUrl + "&signedRequest=" + String(request.data)
        // The POST has an empty body and no extra headers, because the request data already
        // travels in the URL.
        return executePost(dataSourceFactory, url, byteArrayOf(), null)
    }
}
