/*
 * Intercepts every OkHttp call and records its method, URL, redacted headers, bodies, status and
 * duration in an HttpRequestLogEntry, then writes that entry to the app logger. intercept builds
 * the entry before proceeding and fills in the response fields afterwards. On failure it marks
 * cancellation or stores the exception, then rethrows. Logging happens in finally, so each call
 * yields exactly one log line. Companion helpers turn bodies into text only when the body-logging
 * flag allows it, read from copies so the real streams stay readable, and replace non-text content
 * with a placeholder.
 */
package com.calletro.debugging.network

import androidx.annotation.Keep
import com.calletro.debugging.DebugFeatures
import com.calletro.util.APDebugUtil
import com.calletro.util.APLogger
import com.calletro.util.NetworkRequestListener.Companion.redactHeaders
import com.calletro.util.logging.IAPLogger
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.GzipSource
import java.io.EOFException
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets

class NetworkRequestListener(private val TAG: String): Interceptor {

    companion object {

        /**
         * Serialises the whole body into a scratch buffer and decodes it with the content type's
         * charset, falling back to UTF-8. Any failure becomes "<error>: message" instead of
         * breaking the request.
         */
        fun stringifyRequestBody(body: RequestBody): String {

            if(!isBodyLogEnabled()) {
                return BODY_NOT_LOGGED
            }

            return try {
                val buffer = Buffer()
                body.writeTo(buffer)

                var charset: Charset = StandardCharsets.UTF_8
                val contentType: MediaType? = body.contentType()
                if (contentType != null) {
                    charset = contentType.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8;
                }

                if(isPrintable(buffer)) buffer.readString(charset) else BODY_BINARY
            }
            catch (e: Exception) {
                "<error>: ${e.message}"
            }
        }

        fun stringifyResponseBody(body: ResponseBody, headers: Headers): String? {

            if(!isBodyLogEnabled()) {
                return BODY_NOT_LOGGED
            }

            // contentLength is -1 when the length is unknown, so such bodies and empty ones give
            // null and are left out of the log map.
            if(body.contentLength() <= 0) {
                return null
            }

            var buffer = try {
                body.source().let {
                    // Pulls the entire body into the source's buffer without consuming it, so the
                    // application can still read the response afterwards.
                    it.request(Long.MAX_VALUE)
                    it.buffer.let {
                        if ("gzip".equals(headers["Content-Encoding"], ignoreCase = true)) {
                            // Decompress a copy so the original response body stays readable
                            val gzippedResponseBody = it.clone()
                            GzipSource(gzippedResponseBody)
                                    .use { gzipSource ->
                                        Buffer().also { decoded -> decoded.writeAll(gzipSource) }
                                    }
                        } else {
                            it
                        }
                    }

                }
            }
            catch (e: Exception) {
                return "<error>: ${e.message}"
            }

            return try {
                var charset: Charset = StandardCharsets.UTF_8
                val contentType: MediaType? = body.contentType()
                if (contentType != null) {
                    charset = contentType.charset(StandardCharsets.UTF_8) ?: StandardCharsets.UTF_8;
                }

                // Reads from a clone because, without gzip, the buffer is the live source buffer
                // the caller has yet to consume.
                if(isPrintable(buffer)) buffer.clone().readString(charset) else BODY_BINARY
            }
            catch (e: Exception) {
                "<error>: ${e.message}"
            }
        }

        /**
         * Copies at most 64 bytes and checks up to 16 code points. A control character other than
         * whitespace marks the data as binary, so a leading zero byte gives false while text
         * beginning with "{" and a newline gives true.
         */
        private fun isPrintable(buffer: Buffer): Boolean {
            try {
                val prefix = Buffer()
                val byteCount = buffer.size.coerceAtMost(64L)
                buffer.copyTo(prefix, 0, byteCount)
                var i = 0
                while (i < 16) {
                    if (prefix.exhausted()) {
                        return true // Reached the end of the sample.
                    }
                    val codePoint: Int = prefix.readUtf8CodePoint()
                    if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                        return false
                    }
                    i++
                }
                return true
            }
            catch (e: EOFException) {
                // A multi-byte character cut off at the end of the sample counts as binary.
                return false
            }
        }

        /**
         * The time, method and url keys are always present, and null fields are omitted.
         * isSuccessful, isRedirect, isCancelled and exception do not go into the map.
         */
        fun toLogMap(entry: HttpRequestLogEntry): Map<String, Any> {

            val map = mutableMapOf<String, Any>()

            map["time"] = entry.time
            map["method"] = entry.method
            map["url"] = entry.url.toString()

            entry.requestHeaders?.let {
                map["requestHeaders"] = it
            }

            entry.requestBody?.let {
                map["requestBody"] = it
            }

            entry.resultCode?.let {
                map["resultCode"] = it
            }

            entry.resultHeaders?.let {
                map["resultHeaders"] = it
            }

            entry.resultBody?.let {
                map["resultBody"] = it
            }

            return map
        }

        const val BODY_NOT_LOGGED = "<not logged>"
        const val BODY_BINARY = "<binary>"

        /**
         * Caches the flag on first read, so release builds ignore later changes until the process
         * restarts.
         */
        private val bodyLogEnabledReleaseLazy: Lazy<Boolean> = lazy {
            DebugFeatures.isFeatureFlagEnabled("enable_http_body_logging")
        }

        fun isBodyLogEnabled(): Boolean {
            return if(!APDebugUtil.getIsInDebugMode()) {
                isBodyLogEnabledRelease()
            }
            else {
                // Debug builds read the flag on every call, so a toggle takes effect immediately.
                DebugFeatures.isFeatureFlagEnabled("enable_http_body_logging")
            }
        }

        fun isBodyLogEnabledRelease(): Boolean {
            return bodyLogEnabledReleaseLazy.value
        }

        init {
            DebugFeatures.registerFeatureFlag(DebugFeatures.FeatureFlag(
                    "enable_http_body_logging",
                    "NetworkRequestListener",
                    "Enable http request body logging (requires restart on release builds)",
                    false
            ))
        }
    }

    /**
     * The body fields default to BODY_NOT_LOGGED, and null means there was no body. The result
     * fields stay mutable because they are filled in only after the call.
     */
    @Keep
    data class HttpRequestLogEntry(
            val method: String,
            val url: HttpUrl,
            val requestHeaders: Map<String, List<String>>? = null,
            val requestBody: String? = BODY_NOT_LOGGED,
            var isSuccessful: Boolean = false,
            var isRedirect: Boolean = false,
            var resultCode: Int? = null,
            var resultHeaders: Map<String, List<String>>? = null,
            var resultBody: String? = BODY_NOT_LOGGED,
            var exception: Exception? = null,
            var isCancelled: Boolean = false,
            var time: Long = 0
    )

    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()

        val requestBody = request.body
        var entry =
                HttpRequestLogEntry(
                        request.method,
                        request.url,
                        redactHeaders(request.headers),
                        requestBody?.let {
                            stringifyRequestBody(requestBody)
                        }
                )

        /**
         * The measured time includes stringifying the response body, because the duration is taken
         * in finally.
         */
        val t0 = System.currentTimeMillis()

        try {
            val response: Response = chain.proceed(request)

            entry.resultCode = response.code
            entry.isSuccessful = response.isSuccessful
            entry.isRedirect = response.isRedirect
            entry.resultHeaders = redactHeaders(response.headers)
            entry.resultBody = response.body?.let { stringifyResponseBody(it, response.headers) }
            return response
        }
        catch(e: Exception) {

            // A cancelled call is flagged instead of being stored as an exception, which keeps it
            // at debug level.
            if(e is IOException && "Canceled" == e.message) {
                entry.isCancelled = true
            }
            else {
                entry.exception = e
            }

            // The original exception is rethrown unchanged, and finally still logs the entry.
            throw e
        }
        finally {
            entry.time = System.currentTimeMillis() - t0
            logEntry(entry, TAG)
        }
    }

    private fun logEntry(entry: HttpRequestLogEntry, tag: String) {

        val logger: IAPLogger = APLogger.getLogger()

        // A call that failed without a response reads "<no_result>" followed by the exception text
        // and the duration.
        val message = "${entry.method} ${entry.url}: ${if(entry.isCancelled) "Cancelled " else "${entry.resultCode ?: "<no_result>"} "}${entry.exception ?: ""} in ${entry.time} ms"

        val data = toLogMap(entry)

        if(isSuccessfulOrNotModified(entry)) {
            logger.debug(tag, message, data)
        }
        else {
            logger.error(tag, message, entry.exception, data)
        }
    }

    private fun isSuccessfulOrNotModified(entry: HttpRequestLogEntry): Boolean {
        // 304 is checked explicitly because OkHttp does not count it as success or redirect, so it
        // logs at debug level while a 404 logs at error. A null resultCode makes the comparison
        // false.
        return entry.isSuccessful || entry.isRedirect || entry.isCancelled || entry.resultCode?.compareTo(304) == 0
    }
}
