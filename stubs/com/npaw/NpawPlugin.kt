/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw

import android.app.Application
import com.npaw.analytics.video.VideoAdapter
import com.npaw.balancer.NPAWBalancer
import com.npaw.core.options.AnalyticsOptions
import com.npaw.core.util.extensions.Log

/**
 * The SDK's entry point for one account: its options, its balancer and its video views.
 */
class NpawPlugin private constructor(val application: Application, val accountCode: String) : NPAWBalancer {
    class Builder(private val application: Application, private val accountCode: String) {
        /**
         * The level is ignored in this stub, while the NPAW SDK's builder sets its log level.
         */
        fun setLogLevel(level: Log.Level) = this

        fun build() = NpawPlugin(application, accountCode)
    }

    val analyticsOptions = AnalyticsOptions()

    override val balancer = NPAWBalancer.Balancer()

    fun videoBuilder() = VideoAdapter.Builder()

    fun destroy() {}
}
