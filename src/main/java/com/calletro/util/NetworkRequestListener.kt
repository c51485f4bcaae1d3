/*
 * Times each HTTP call that passes through this OkHttp interceptor and logs one entry for it.
 * intercept builds an HttpRequestLogEntry from the request and adds the status and redacted
 * headers from the response, or a cancel flag or exception from a failure. logEntry then sends it
 * at debug level for successes, cancellations and 304, and at error level otherwise. Bodies are
 * never read.
 */
package com.calletro.util

import androidx.annotation.Keep

import com.calletro.util.logging.IAPLogger

import java.io.IOException

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

class NetworkRequestListener(val TAG: String) : Interceptor {
    @Keep
    data class HttpRequestLogEntry(
        val method: String,
        val url: HttpUrl,
        val requestHeaders: Map<String, List<String>>? = null,
        val requestBody: String? = "<not logged>",
        var isSuccessful: Boolean = false,
        var resultCode: Int? = null,
        var resultHeaders: Map<String, List<String>>? = null,
        var resultBody: String? = "<not logged>",
        var exception: Exception? = null,
        var isCancelled: Boolean = false,
        var time: Long = 0
    )

    /**
     * method, url and time are always present. Other keys appear only when non-null, and
     * requestBody is never added. resultBody still appears with its placeholder, because its
     * default is non-null.
     */
    private fun getData(entry: HttpRequestLogEntry): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        result["method"] = entry.method
        result["url"] = entry.url.toString()
        result["time"] = entry.time

        entry.requestHeaders?.let {
            result["requestHeaders"] = it
        }
        entry.resultHeaders?.let {
            result["resultHeaders"] = entry.resultHeaders!!
        }
        entry.resultBody?.let {
            result["resultBody"] = entry.resultBody!!
        }
        entry.resultCode?.let {
            result["resultCode"] = entry.resultCode!!
        }

        return result
    }

    companion object {
        /**
         * Names match case-insensitively and each value is replaced one for one, so two Cookie
         * values become two "<redacted>" entries.
         */
        fun redactHeaders(headers: Headers): Map<String, List<String>> =
            headers.toMultimap().mapValues { (name, values) ->
                if (redactedHeaderNames.any { it.equals(name, ignoreCase = true) })
                    values.map { "<redacted>" }
                else
                    values
            }

        private val redactedHeaderNames = setOf(
            "Authorization",
            "Proxy-Authorization",
            "Cookie",
            "Set-Cookie"
        )
    }

    // 304 Not Modified is reported as a regular outcome rather than an error
    private fun isNotError(entry: HttpRequestLogEntry): Boolean {
        return entry.isSuccessful || entry.isCancelled || entry.resultCode == 304
    }

    private fun logEntry(logger: IAPLogger, entry: HttpRequestLogEntry) {
        // A 200 GET taking 15 ms reads "GET <url>: 200 in 15 ms". With no response and no cancel
        // it shows "<no_result>" followed by the exception.
        val message =
            "${entry.method} ${entry.url}: ${
                when {
                    entry.isCancelled -> "Cancelled "
                    else -> "${entry.resultCode ?: "<no_result>"} "
                }
            }${entry.exception ?: ""} in ${entry.time} ms"

        val data = getData(entry)
        if (isNotError(entry))
            logger.debug(TAG, message, data)
        else
            logger.error(TAG, message, entry.exception, data)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val entry = HttpRequestLogEntry(
            request.method,
            request.url,
            redactHeaders(request.headers)
        )

        val startTime = System.currentTimeMillis()
        try {
            val response = chain.proceed(request)
            entry.resultCode = response.code
            entry.isSuccessful = response.isSuccessful
            entry.resultHeaders = redactHeaders(response.headers)
            return response
        } catch (e: Exception) {
            // A call counts as cancelled only when it throws an IOException whose message is
            // exactly "Canceled". It is then logged at debug level with no exception.
            if (e is IOException && e.message == "Canceled") {
                entry.isCancelled = true
            } else {
                entry.exception = e
            }
            throw e
        } finally {
            // finally runs after both the return and the rethrow, so each call is logged once with
            // its elapsed wall-clock milliseconds.
            entry.time = System.currentTimeMillis() - startTime
            val logger = APLogger.getLogger()
            logEntry(logger, entry)
        }
    }
}
