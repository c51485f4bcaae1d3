package nl.telmelia.vaster.library

import java.net.URL

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

import timber.log.Timber

/**
 * Fires tracking pixel requests; with sendRequests false the URL is only logged, which allows dry
 * runs.
 */
class EventRequestSender(val sendRequests: Boolean = true) {

    internal val okHttpClient: OkHttpClient = getOkHttpCLient()

    private fun getLoggingInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor()
        // Logging level NONE keeps tracking URLs out of the log even though the interceptor is
        // installed.
        val logsLevel = HttpLoggingInterceptor.Level.NONE

        interceptor.level = logsLevel
        return interceptor
    }

    private fun getOkHttpCLient(): OkHttpClient {
        return OkHttpClient.Builder()
                .addInterceptor(getLoggingInterceptor())
                .build()
    }

    /**
     * Null URLs are ignored. Each event gets its own thread, so calls never block the caller;
     * failures are swallowed and never retried, and the response is closed once received.
     */
    fun sendEvent(url: URL?) {
        if (url != null) {
            val request = Request.Builder().url(url).build()
            val thread = Thread(Runnable {
                try {
                    if (sendRequests) {
                        okHttpClient.newCall(request).execute().close()
                    } else {
                        Timber.d("Sending OFF --> $url")
                    }
                } catch (e: Exception) {
                    // do nothing
                }
            })

            thread.start()
        }
    }
}
