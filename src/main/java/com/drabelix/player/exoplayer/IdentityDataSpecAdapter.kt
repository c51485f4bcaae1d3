package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.upstream.DataSpec

/**
 * No-op implementation of [AuthorizedDataSpecAdapter]. This simply returns the same [DataSpec]
 * instance.
 */
object IdentityDataSpecAdapter : AuthorizedDataSpecAdapter {
    /**
     * Returns the same instance, so requests go out unchanged.
     */
    override fun adaptDataSpec(original: DataSpec): DataSpec {
        return original
    }
}
