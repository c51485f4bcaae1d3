/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.balancer.utils.extensions

import com.npaw.shared.extensions.Log as SharedLog

object Log {
    val SharedLog.balancer: SharedLog.Logger get() = balancerLogger

    private val balancerLogger = SharedLog.Logger("NpawBalancer")
}
