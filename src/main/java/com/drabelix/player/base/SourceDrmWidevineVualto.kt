package com.drabelix.player.base

import java.net.URI

import androidx.annotation.Keep

/**
 * The Vualto provider.
 */
@Keep
open class SourceDrmWidevineVualto(builder: Builder) : SourceDrmWidevine(builder) {

    /** Session token. */
    val token = builder.token

    /** Default key ID. */
    val kid = builder.kid

    override fun buildUpon(): Builder {
        return Builder().also { it.applyFrom(this) }
    }

    /**
     * Compares the Vualto fields, then defers to the base comparison, which leaves extras out.
     */
    override fun equals(other: Any?) =
        other is SourceDrmWidevineVualto
                && (token == other.token)
                && (kid == other.kid)
                && super.equals(other)

    /**
     * Hashes only token, which equals also compares, so equal instances still share a hash.
     */
    override fun hashCode(): Int {
        return token?.hashCode() ?: 0
    }

    /**
     * Prints no field values, so the token never shows up in the text.
     */
    override fun toString(): String {
        return "SourceDrmWidevineVualto()"
    }

    @Keep
    open class Builder : SourceDrmWidevine.Builder() {
        var token: String? = null
        var kid: String? = null

        init {
            // Runs when the builder is created; applyFrom later replaces provider with the
            // source's value.
            provider = PROVIDER_NAME
        }

        /**
         * Sends a Vualto source to the more specific overload so token and kid are copied too.
         */
        override fun applyFrom(source: SourceDrmWidevine) {
            if (source is SourceDrmWidevineVualto) {
                applyFrom(source)
            } else {
                super.applyFrom(source)
            }
        }


        /**
         * Applies the relevant properties from the source to the builder.
         *
         * @param source the source instance to apply the properties from
         */
        open fun applyFrom(source: SourceDrmWidevineVualto) {
            super.applyFrom(source)
            token = source.token
            kid = source.kid
        }

        override fun build(): SourceDrmWidevineVualto = SourceDrmWidevineVualto(this)
    }

    companion object {
        const val PROVIDER_NAME = "vualto"

        /** Whether the license URL points at the Vualto Widevine proxy host. */
        fun autodetect(licenseUrl: URI?): Boolean {
            // Matches only this exact host; a null URL returns false.
            return licenseUrl != null && licenseUrl.host == "widevine-proxy.drm.technology"
        }
    }
}
