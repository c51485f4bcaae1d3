/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.core.consumers.nqs.fastdata

/**
 * The analytics service's settings for this session.
 */
class FastDataConfig(private val beatTimeMs: Long = 30_000) {
    fun getBeatTimeMS(): Long = beatTimeMs
}
