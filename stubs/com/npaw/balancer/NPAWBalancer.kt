/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.balancer

import okhttp3.OkHttpClient

/**
 * Something that owns a CDN balancer.
 */
interface NPAWBalancer {
    val balancer: Balancer?

    /**
     * The balancer's HTTP client; the stand-in balances nothing and uses the client it is given.
     */
    class Balancer {
        var client: OkHttpClient = OkHttpClient()
            private set

        fun setCustomOkHttpClient(okHttpClient: OkHttpClient) {
            client = okHttpClient
        }
    }
}
