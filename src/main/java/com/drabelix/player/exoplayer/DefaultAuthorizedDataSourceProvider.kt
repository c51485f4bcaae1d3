/*
 * Builds data source factories for a given SourceAuthorization. The base HTTP factory is wrapped
 * in AuthorizedHttpDataSource.Factory together with an adapter built from the authorization. The
 * caching factory comes from passing that wrapped HTTP factory to the injected creator function.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.drabelix.player.base.SourceAuthorization

// Default implementation of AuthorizedDataSourceProvider - handles different HTTP adapters and cache data sources.
class DefaultAuthorizedDataSourceProvider(
        val baseHttpFactory: HttpDataSource.Factory,
        val httpAdapter : AuthorizedDataSpecAdapter.Factory,
        val dataSourceFactoryCreator : (HttpDataSource.Factory) -> CacheDataSource.Factory) : AuthorizedDataSourceProvider {
    /**
     * Calls buildHttpDataSourceFactory first and hands its result to the creator, so each call
     * yields a new cache factory.
     */
    override fun buildDataSourceFactory(authorization: SourceAuthorization?): CacheDataSource.Factory {
        return dataSourceFactoryCreator(buildHttpDataSourceFactory(authorization))
    }

    /**
     * Builds a new adapter and wrapper on every call; a null authorization is passed straight to
     * the adapter factory.
     */
    override fun buildHttpDataSourceFactory(authorization: SourceAuthorization?): HttpDataSource.Factory {
        return AuthorizedHttpDataSource.Factory(baseHttpFactory, httpAdapter.buildAdapter(authorization))
    }
}
