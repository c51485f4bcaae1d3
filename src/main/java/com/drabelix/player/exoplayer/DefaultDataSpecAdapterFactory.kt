/*
 * Picks how a source's authorization is applied to data specs. Header-based authorization gets a
 * SourceAuthorizationHeadersDataSpecAdapter built from it, while null or any other kind gets the
 * shared IdentityDataSpecAdapter.
 */
package com.drabelix.player.exoplayer

import com.drabelix.player.base.SourceAuthorization
import com.drabelix.player.base.SourceAuthorizationHeaders

open class DefaultDataSpecAdapterFactory : AuthorizedDataSpecAdapter.Factory {
    override fun buildAdapter(authorization: SourceAuthorization?): AuthorizedDataSpecAdapter {
        return when (authorization) {
            is SourceAuthorizationHeaders -> SourceAuthorizationHeadersDataSpecAdapter(authorization)
            else -> IdentityDataSpecAdapter
        }
    }
}
