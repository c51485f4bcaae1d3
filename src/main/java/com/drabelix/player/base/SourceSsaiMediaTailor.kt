/*
 * Describes a MediaTailor server-side ad insertion source as a session URL plus ad parameters.
 * Instances are built through the mutable Builder, and buildUpon copies an existing instance's
 * values back into a fresh Builder for editing.
 */
package com.drabelix.player.base

import java.net.URI

public open class SourceSsaiMediaTailor(
    builder: Builder
) : SourceSsai() {

    /**
     * Construction fails with IllegalArgumentException when the builder never set a URL.
     */
    public val sessionUrl: URI = builder.sessionUrl
        ?: throw IllegalArgumentException("Missing ssai.sessionUrl")
    /**
     * Copied so that later edits to the builder's map do not change this source.
     */
    public val adsParams: Map<String, String> = builder.adsParams.toMap()

    override fun buildUpon(): Builder = Builder().also {
        it.applyFrom(this)
    }

    override fun equals(other: Any?): Boolean {
        @Suppress("RedundantIf")
        return if (
            other is SourceSsaiMediaTailor &&
            sessionUrl == other.sessionUrl &&
            adsParams == other.adsParams
        ) {
            true
        } else {
            false
        }
    }

    /**
     * Uses only sessionUrl, which stays consistent with equals because equal instances always
     * share that URL.
     */
    override fun hashCode(): Int = sessionUrl.hashCode()

    override fun toString(): String = "SourceSsaiMediaTailor(sessionUrl=$sessionUrl)"

    public open class Builder : SourceSsai.Builder() {

        public var sessionUrl: URI? = null
        public var adsParams: MutableMap<String, String> = mutableMapOf()

        public open fun applyFrom(source: SourceSsaiMediaTailor) {
            sessionUrl = source.sessionUrl
            // A mutable copy lets the builder change parameters without touching the source
            // instance.
            adsParams = source.adsParams.toMutableMap()
        }

        override fun build(): SourceSsaiMediaTailor = SourceSsaiMediaTailor(this)
    }

    public companion object {
        public const val TYPE = "awsmediatailor"

    }
}
