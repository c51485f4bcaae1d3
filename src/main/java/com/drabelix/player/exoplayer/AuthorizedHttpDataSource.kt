/*
 * Wraps another HttpDataSource so that each request has its headers merged and is passed through
 * an AuthorizedDataSpecAdapter before the wrapped source opens it. The Factory creates the inner
 * source and gives the wrapper the default properties and the adapter. Reads, close, response data
 * and listeners go straight to the wrapped source, so only open changes what is sent.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener

open class AuthorizedHttpDataSource(
	private val baseSource: HttpDataSource,
	private val defaultRequestProperties: HttpDataSource.RequestProperties,
	private val adapter: AuthorizedDataSpecAdapter
) : HttpDataSource {

	open class Factory(
		private val baseFactory: HttpDataSource.Factory,
		private val adapter: AuthorizedDataSpecAdapter
	) : HttpDataSource.BaseFactory() {

		override fun createDataSourceInternal(
			defaultRequestProperties: HttpDataSource.RequestProperties
		): HttpDataSource {
			val source = baseFactory.createDataSource()
			return AuthorizedHttpDataSource(source, defaultRequestProperties, adapter)
		}

	}

	/**
	 * Properties set on this wrapper stay here and are applied in open; they are never forwarded
	 * to baseSource.
	 */
	private var requestProperties = HttpDataSource.RequestProperties()

	private var dataSpec: DataSpec? = null

	override fun addTransferListener(transferListener: TransferListener) =
		baseSource.addTransferListener(transferListener)

	override fun clearAllRequestProperties() = requestProperties.clear()

	override fun clearRequestProperty(name: String) { requestProperties.remove(name) }

	override fun close() = baseSource.close()

	override fun getResponseCode() = baseSource.responseCode

	override fun getResponseHeaders(): Map<String, List<String>> = baseSource.responseHeaders

	override fun getUri() = baseSource.uri

	override fun open(dataSpec: DataSpec): Long {
		this.dataSpec = dataSpec
		// Will include properties from:
		//  - defaultRequestProperties
		//  - requestProperties
		//  - dataSpec
		val allHeaders = mutableMapOf<String, String>()
			.apply {
				// Later putAll calls overwrite equal keys, so a dataSpec header beats a
				// setRequestProperty value, which beats a default; for example, default Accept=A
				// and dataSpec Accept=B sends B.
				putAll(defaultRequestProperties.snapshot)
				putAll(requestProperties.snapshot)
				putAll(dataSpec.httpRequestHeaders)
			}
		// The adapter runs on the fully merged spec, so it sees every header and may replace any
		// of them.
		val adaptedDataSpec = dataSpec
			.buildUpon()
			.setHttpRequestHeaders(allHeaders)
			.build()
			.run { adapter.adaptDataSpec(this) }
		return baseSource.open(adaptedDataSpec)
	}

	override fun read(buffer: ByteArray, offset: Int, readLength: Int) =
		baseSource.read(buffer, offset, readLength)

	override fun setRequestProperty(name: String, value: String) {
		requestProperties[name] = value
	}

}
