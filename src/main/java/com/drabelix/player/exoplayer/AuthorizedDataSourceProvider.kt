package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.drabelix.player.base.SourceAuthorization

/**
 * Provides appropriately authorized instances of [CacheDataSource.Factory] and
 * [HttpDataSource.Factory] for a given instance of [SourceAuthorization].
 */
interface AuthorizedDataSourceProvider {

	/**
	 * Passing null gives factories that apply no authorization.
	 */
	fun buildDataSourceFactory(
		authorization: SourceAuthorization?
	): CacheDataSource.Factory

	fun buildHttpDataSourceFactory(
		authorization: SourceAuthorization?
	): HttpDataSource.Factory

}
