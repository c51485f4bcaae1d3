package com.drabelix.player.base

import java.net.URI
import org.json.JSONObject

/**
 * [SourceDrm] used for Fairplay sources.
 *
 * @see [buildUpon]
 */
open class SourceDrmFairplay protected constructor(builder: Builder) : SourceDrm() {
    /** The url of the fairplay drm server. */
    val licenseServer: URI? = builder.licenseServer

    /**  Optional provider name. */
    val provider: String? = builder.provider

    /**  Optional extra options, serialized as JSON. */
    val extras: JSONObject? = builder.extras

    override val packageName: String get() = "com.apple.fps"

    override fun buildUpon(): Builder = Builder().apply { applyFrom(this@SourceDrmFairplay) }

    /**
     * Extras are left out of equality, and hashCode uses only licenseServer, which is consistent
     * with this.
     */
    override fun equals(other: Any?) = other is SourceDrmFairplay && licenseServer == other.licenseServer && provider == other.provider

    /**
     * A null licenseServer gives 0 through the nullable hashCode extension.
     */
    override fun hashCode() = licenseServer.hashCode()

    override fun toString() = "SourceDrmFairplay($licenseServer)"

    open class Builder : SourceDrm.Builder() {
        /** The url of the fairplay drm server. */
        var licenseServer: URI? = null

        /**  Optional provider name. */
        var provider: String? = null

        /**  Optional extra options, serialized as JSON. */
        var extras: JSONObject? = null

        open fun applyFrom(source: SourceDrmFairplay) {
            licenseServer = source.licenseServer
            provider = source.provider
            extras = source.extras
        }

        override fun build(): SourceDrmFairplay = SourceDrmFairplay(this)
    }
}
