/*
 * Builds ExoPlayer data source and media source factories whose OkHttp client comes from the
 * NPAWBalancer when the plugin, its balancer and its client are all present. Otherwise it uses a
 * client derived from fallbackClient, with an interceptor that logs each request it cannot route
 * through the balancer. Optional headers are added by one more interceptor on top of whichever
 * client is chosen.
 */
package com.npaw.exoplayer

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.npaw.balancer.NPAWBalancer
import com.npaw.balancer.utils.extensions.Log.balancer
import com.npaw.shared.extensions.Log
import okhttp3.Interceptor
import okhttp3.OkHttpClient

class ExoPlayerBalancer(private val npawPlugin: NPAWBalancer?) {
    private var fallbackClient = OkHttpClient()
    private val fallbackInterceptor = Interceptor { chain ->
        val request = chain.request()
        Log.balancer.debug("Cannot intercept $request with Balancer due to null reference")
        chain.proceed(request)
    }


    private fun getHttpClient(): OkHttpClient {
        npawPlugin?.balancer?.client?.let {
            return it
        }

        // Built anew on every call, logging the error each time; newBuilder keeps the fallback
        // client's settings and shares its connection pool.
        val client = fallbackClient.newBuilder()
        Log.balancer.error("Cannot intercept requests with Balancer due to null reference")
        client.addInterceptor(fallbackInterceptor)
        return client.build()
    }

    fun getDataSourceFactory(): DataSource.Factory {
        val httpClient = getHttpClient()
        return OkHttpDataSource.Factory(httpClient)
    }

    fun getDataSourceFactory(headers: Map<String, String>? = null): DataSource.Factory {
        // A null or empty map gets the factory without the header interceptor, and so does a call
        // with no arguments, which resolves to the parameterless overload.
        if (headers.isNullOrEmpty()) return getDataSourceFactory()
        val httpClient = getHttpClient()
        val newHttpClient = httpClient.newBuilder()
        newHttpClient.addInterceptor { chain ->
            val newReq = chain.request().newBuilder()
            headers.forEach { header ->
                newReq.addHeader(header.key, header.value)
            }
            chain.proceed(newReq.build())
        }
        return OkHttpDataSource.Factory(newHttpClient.build())
    }

    fun getMediaSourceFactory() = DefaultMediaSourceFactory(getDataSourceFactory())

    fun setCustomOkHttpClient(okHttpClient: OkHttpClient): ExoPlayerBalancer {
        npawPlugin?.balancer?.setCustomOkHttpClient(okHttpClient)
            ?: run {
                //keep it stored if we need to check for the balancer later
                fallbackClient = okHttpClient
            }
        // Returns this so calls can be chained.
        return this
    }
}
