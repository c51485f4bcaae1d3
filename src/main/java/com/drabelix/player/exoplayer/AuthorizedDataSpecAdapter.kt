package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.upstream.DataSpec
import com.drabelix.player.base.SourceAuthorization

/**
 * Adapter used to authorize outbound requests based on an instance of [SourceAuthorization].
 */
interface AuthorizedDataSpecAdapter {

	interface Factory {

		/**
		 * A null authorization still yields an adapter.
		 */
		fun buildAdapter(authorization: SourceAuthorization?): AuthorizedDataSpecAdapter

	}

	/**
	 * Creates and returns an authorized instance of [DataSpec], based on [original].
	 */
	fun adaptDataSpec(original: DataSpec): DataSpec

}
