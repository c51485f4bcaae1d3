/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.analytics.app

/**
 * Called before a request is sent, and may change its parameters.
 */
fun interface WillSendRequestListener {
    fun willSendRequest(service: String, params: MutableMap<String, String>)
}
