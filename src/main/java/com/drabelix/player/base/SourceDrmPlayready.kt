package com.drabelix.player.base

import java.net.URI
import org.json.JSONObject

/**
 * [SourceDrm] used for playready sources
 *
 * @see [buildUpon]
 */
open class SourceDrmPlayready protected constructor(builder: Builder) : SourceDrm() {
    /** An url containing the default licence server for the playready drm server. */
    val licenseServer: URI? = builder.licenseServer

    /** Prohibits the source from overriding the licence server passed in the builder. */
    val forceLicenseServer: Boolean = builder.forceLicenseServer

    /** An object that will help authenticate against the license server. */
    val authorization: SourceAuthorization? = builder.authorization

    /** Whether the license is persistent. */
    val persistent: Boolean = builder.persistent

    /** The key ids of the content. */
    val contentKeyIdList: List<String> = builder.contentKeyIdList

    /**  Optional provider name. */
    val provider: String? = builder.provider

    /**  Optional extra options, serialized as JSON. */
    val extras: JSONObject? = builder.extras

    override val packageName: String get() = "com.microsoft.playready"

    override fun buildUpon(): Builder = Builder().apply { applyFrom(this@SourceDrmPlayready) }

    /**
     * Extras are the only field left out of equality.
     */
    override fun equals(other: Any?) =
        other is SourceDrmPlayready && licenseServer == other.licenseServer && forceLicenseServer == other.forceLicenseServer && authorization == other.authorization && persistent == other.persistent && contentKeyIdList == other.contentKeyIdList && provider == other.provider

    /**
     * Hashes only licenseServer, a field that equals also compares, so equal objects always share
     * a hash.
     */
    override fun hashCode() = licenseServer.hashCode()

    override fun toString() = "SourceDrmPlayready($licenseServer)"

    open class Builder : SourceDrm.Builder() {
        /** An url containing the default licence server for the playready drm server. */
        var licenseServer: URI? = null

        /** Prohibits the source from overriding the licence server passed in the builder. */
        var forceLicenseServer: Boolean = false

        /** An object that will help authenticate against the license server. */
        var authorization: SourceAuthorization? = null

        /** Whether the license is persistent. */
        var persistent: Boolean = false

        /** The key ids of the content. */
        var contentKeyIdList: MutableList<String> = mutableListOf()

        /**  Optional provider name. */
        var provider: String? = null

        /**  Optional extra options, serialized as JSON. */
        var extras: JSONObject? = null

        open fun applyFrom(source: SourceDrmPlayready) {
            licenseServer = source.licenseServer
            forceLicenseServer = source.forceLicenseServer
            // The authorization object is shared rather than copied.
            authorization = source.authorization
            persistent = source.persistent
            // Copies the key ids so edits to the builder do not change the source instance.
            contentKeyIdList = source.contentKeyIdList.toMutableList()
            provider = source.provider
            extras = source.extras
        }

        /**
         * Shares the current contentKeyIdList with the instance, so later edits to this builder's
         * list also show up in it.
         */
        override fun build(): SourceDrmPlayready = SourceDrmPlayready(this)
    }
}
