/*
 * Describes a DRM configuration made of a package name, an optional license server, a flag forcing
 * that server, and an optional authorization. Instances are built through Builder or the top-level
 * block function and can be copied back into a builder with buildUpon.
 */
package com.drabelix.tvbridge.global.utils

import com.drabelix.player.base.SourceAuthorization
import com.drabelix.player.base.SourceDrm

import java.net.URI

/**
 * Overrides the original SourceDrm with a more flexible one to customize
 * the licensing and communication with the license server
 */

open class SourceDrmOverridden protected constructor(builder: Builder): SourceDrm() {
    /**
     * Building without a packageName throws IllegalStateException through error().
     */
    final override val packageName = builder.packageName ?: error("Missing SourceDrmOverridden.packageName")
    val licenseServer = builder.licenseServer
    val forceLicenseServer = builder.forceLicenseServer
    val authorization = builder.authorization

    open class Builder : SourceDrm.Builder() {
        var packageName: String? = null
        var licenseServer: URI? = null
        var forceLicenseServer: Boolean = false
        var authorization: SourceAuthorization? = null

        /**
         * Copies all four fields, so buildUpon followed by build gives an equal instance.
         */
        open fun applyFrom(source: SourceDrmOverridden) {
            packageName = source.packageName
            licenseServer = source.licenseServer
            forceLicenseServer = source.forceLicenseServer
            authorization = source.authorization
        }
        override fun build() : SourceDrmOverridden = SourceDrmOverridden(this)
    }

    override fun buildUpon(): Builder = Builder().also { it.applyFrom(this) }
    override fun equals(other: Any?): Boolean =
        if (other is SourceDrmOverridden) packageName == other.packageName && licenseServer == other.licenseServer && forceLicenseServer == other.forceLicenseServer &&  authorization == other.authorization else false
    /**
     * Hashes only licenseServer. This still agrees with equals, since equal objects always share a
     * licenseServer.
     */
    override fun hashCode(): Int = licenseServer ?.hashCode() ?: 0
    override fun toString(): String = "SourceDrmOverridden(${licenseServer})"
}

/**
 * Builder-style factory, for example SourceDrmOverridden { packageName = "com.widevine.alpha";
 * forceLicenseServer = true }.
 */
fun SourceDrmOverridden(block: SourceDrmOverridden.Builder.() -> Unit): SourceDrmOverridden =
    SourceDrmOverridden.Builder().apply(block).build()
