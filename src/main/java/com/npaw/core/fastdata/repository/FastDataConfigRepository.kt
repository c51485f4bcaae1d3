/*
 * Declares the source of the fast-data configuration, which may be null.
 */
package com.npaw.core.fastdata.repository

import com.npaw.core.consumers.nqs.fastdata.FastDataConfig

interface FastDataConfigRepository {
    fun getFastDataConfig(): FastDataConfig?
}
