package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.drm.DrmSessionManager
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceDrm

/**
 * Provider of [DrmSessionManager] instances.
 */
interface DrmSessionManagerProvider {
    /**
     * Builds a [DrmSessionManager] for the given [source] and [sourceDrm] that uses the supplied
     * [dataSourceFactory]. This can return `null` when no session manager can be built.
     */
    fun buildDrmSessionManager(
        dataSourceFactory: AuthorizedDataSourceProvider,
        source: Source,
        sourceDrm: SourceDrm
    ): DrmSessionManager?
}
