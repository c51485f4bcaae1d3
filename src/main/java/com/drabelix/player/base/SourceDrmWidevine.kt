package com.drabelix.player.base

import java.net.URI

import androidx.annotation.CallSuper
import androidx.annotation.Keep
import org.json.JSONObject

/**
 * Widevine DRM source, see base [SourceDrm] class for documentation of shared fields.
 *
 * You may add a [SourceAuthorization] for the license server. Also used by some DRM providers
 * to locate the asset and correctly match licenses to it.
 *
 * @param builder the Builder which should be used for configuring and creating this instance
 */
@Keep
open class SourceDrmWidevine protected constructor(builder: Builder) : SourceDrm() {

    /**
     * Expanded URL of the Widevine license server.
     *
     * It is highly recommended to provide the **full URL** including all the component parts of the
     * entitlement for the asset being played, do **not** use a short-hand "?policy"-only URL even if you
     * don't know the rest of the required component parts.
     *
     * When using full URLs, a malformed entitlement will be immediately recognized by Widevine and
     * the player, but a bad or missing "?policy" parameter will only be discovered at the end of a very long
     * network+license chain, making it harder to determine the underlying cause.
     */
    val licenseServer: URI? = builder.licenseServer

    /**
     * If the playlist to be played should ignore any license server included in it
     */
    val forceLicenseServer = builder.forceLicenseServer

    /**
     * Some providers only use the authorization header on the license server to uniquely tag your
     * account. Access to the license server may also be tied to domains, IPs, etc.
     */
    val authorization = builder.authorization

    /**
     * When using offline playback, keep the license in the device for later use.
     */
    val persistent = builder.persistent

    /**
     * Content key IDs will be passed to the DRM provider.
     */
    val contentKeyIdList = builder.contentKeyIdList

    /**
     * Provider identifier.
     */
    val provider = builder.provider

    /**
     * Additional JSON values to send with the request.
     */
    val extras = builder.extras

    /**
     * Widevine's well-known DRM system identifier, reported as this source's DRM package name.
     */
    override val packageName: String
        get() = "com.widevine.alpha"

    /**
     * Returns a builder holding this instance's values, so a copy can differ in a single field.
     */
    override fun buildUpon(): Builder {
        return Builder().also { it.applyFrom(this) }
    }

    /**
     * extras is left out of the comparison, so sources that differ only in extras compare equal.
     */
    override fun equals(other: Any?) =
        other is SourceDrmWidevine
                && (licenseServer == other.licenseServer)
                && (forceLicenseServer == other.forceLicenseServer)
                && (authorization == other.authorization)
                && (persistent == other.persistent)
                && (contentKeyIdList == other.contentKeyIdList)
                && (provider == other.provider)

    /**
     * Hashes only licenseServer; every field it reads is also compared in equals, so equal
     * instances share a hash.
     */
    override fun hashCode(): Int {
        return licenseServer?.hashCode() ?: 0
    }

    /**
     * Shows only the license server URL; authorization and the other fields are left out of the
     * text.
     */
    override fun toString(): String {
        return "SourceDrmWidevine(" + licenseServer + ")"
    }

    @Keep
    open class Builder : SourceDrm.Builder() {
        /**
         * Expanded URL of the Widevine license server.
         *
         * It is highly recommended to provide the **full URL** including all the component parts of the
         * entitlement for the asset being played, do **not** use a short-hand "?policy"-only URL even if you
         * don't know the rest of the required component parts.
         *
         * When using full URLs, a malformed entitlement will be immediately recognized by Widevine and
         * the player, but a bad or missing "?policy" parameter will only be discovered at the end of a very long
         * network+license chain, making it harder to determine the underlying cause.
         */
        var licenseServer: URI? = null

        /**
         * If the playlist to be played should ignore any license server included in it
         */
        var forceLicenseServer = false

        /**
         * See [SourceDrmWidevine]
         */
        var authorization: SourceAuthorization? = null

        /**
         * See [SourceDrmWidevine]
         */
        var persistent = false

        /**
         * See [SourceDrmWidevine]
         */
        var contentKeyIdList: MutableList<String> = mutableListOf()

        /**
         * See [SourceDrmWidevine]
         */
        var provider: String? = null

        /**
         * See [SourceDrmWidevine]
         */
        var extras: JSONObject? = null

        /**
         * Subclass overrides must call this so the base Widevine fields are copied too.
         */
        @CallSuper
        open fun applyFrom(source: SourceDrmWidevine) {
            licenseServer = source.licenseServer
            forceLicenseServer = source.forceLicenseServer
            authorization = source.authorization
            persistent = source.persistent
            // Copies the list so edits made through the builder leave the source's key ID list
            // untouched.
            contentKeyIdList = source.contentKeyIdList.toMutableList()
            provider = source.provider
            // extras is shared by reference, so a change to the JSONObject is seen by both the
            // source and the rebuilt instance.
            extras = source.extras
        }

        override fun build(): SourceDrmWidevine = SourceDrmWidevine(this)
    }
}
