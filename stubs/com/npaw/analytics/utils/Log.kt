/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    val SharedLog.analytics: SharedLog.Logger get() = analyticsLogger

    private val analyticsLogger = SharedLog.Logger("NpawAnalytics")
}
