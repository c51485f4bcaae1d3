/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.core

import com.npaw.core.consumers.nqs.fastdata.FastDataConfig
import com.npaw.shared.core.EventConsumer
import com.npaw.shared.core.HttpMethod

/**
 * Pushes data to the analytics service, once or periodically.
 */
interface CoreAnalytics {
    val fastDataConfig: FastDataConfig

    fun isEnabled(): Boolean

    fun pushData(
        consumer: EventConsumer,
        service: String,
        method: HttpMethod,
        params: Map<String, String>,
        onSuccess: () -> Unit = {},
        onFail: () -> Unit = {},
    )

    fun pushPeriodicDataFromCallback(
        id: String,
        consumer: EventConsumer,
        service: String,
        timeInMS: Long,
        method: HttpMethod,
        callback: () -> Map<String, String>,
    )

    fun unregisterPeriodicPush(id: String)
}
