/*
 * Serves the fast-data configuration on every call by reading it from the CoreAnalytics instance
 * passed in at construction.
 */
package com.npaw.core.fastdata.repository

import com.npaw.core.CoreAnalytics
import com.npaw.core.consumers.nqs.fastdata.FastDataConfig

internal class FastDataConfigRepositoryImpl(
    private val coreAnalytics: CoreAnalytics
) : FastDataConfigRepository {
    override fun getFastDataConfig(): FastDataConfig {
        return coreAnalytics.fastDataConfig
    }
}
