/*
 * A Widevine source that adds releasePid, account and token, all of which join equality alongside
 * the base fields. Its Builder presets provider to PROVIDER_NAME. Its applyFrom chooses a path by
 * the source's runtime type: copying from a plain SourceDrmWidevine leaves the three added fields
 * unchanged, while copying from this class copies them too. autodetect matches a license URI's
 * host against two fixed hosts.
 */
package com.drabelix.player.base

import java.net.URI

import androidx.annotation.Keep

@Keep
open class SourceDrmWidevineComcast(builder: Builder) : SourceDrmWidevine(builder) {
    val releasePid = builder.releasePid
    val account = builder.account
    val token = builder.token

    override fun buildUpon(): Builder {
        return Builder().also { it.applyFrom(this) }
    }

    override fun equals(other: Any?) =
        other is SourceDrmWidevineComcast
                && (releasePid == other.releasePid)
                && (account == other.account)
                && (token == other.token)
                && super.equals(other)

    /**
     * Only releasePid is hashed, which still agrees with equals because equal objects share
     * releasePid; a null releasePid hashes to 0.
     */
    override fun hashCode(): Int {
        return releasePid?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "SourceDrmWidevineComcast(" + releasePid + ")"
    }

    @Keep
    open class Builder : SourceDrmWidevine.Builder() {
        var releasePid: String? = null
        var account: String? = null
        var token: String? = null

        /**
         * This runs before any applyFrom, so buildUpon still ends up with the source's own
         * provider rather than this preset.
         */
        init {
            provider = PROVIDER_NAME
        }

        override fun applyFrom(source: SourceDrmWidevine) {
            if (source is SourceDrmWidevineComcast) {
                // Here source is smart-cast, so this call picks the more specific overload below
                // instead of recursing.
                applyFrom(source)
            } else {
                super.applyFrom(source)
            }
        }

        open fun applyFrom(source: SourceDrmWidevineComcast) {
            // The base fields are copied first, then the three added ones.
            super.applyFrom(source)
            releasePid = source.releasePid
            account = source.account
            token = source.token
        }

        override fun build(): SourceDrmWidevineComcast = SourceDrmWidevineComcast(this)
    }

    companion object {
        const val PROVIDER_NAME = "comcast"

        /** Whether the license URL points at one of the known Comcast Widevine entitlement hosts. */
        fun autodetect(licenseUrl: URI?): Boolean {
            // A null URI, or a URI with no host, yields false; the host comparison is exact and
            // case-sensitive.
            if (null != licenseUrl) {
                if (licenseUrl.host == "widevine.entitlement.theplatform.com" || licenseUrl.host == "widevine.entitlement.theplatform.eu") {
                    return true
                }
            }
            return false
        }
    }
}
