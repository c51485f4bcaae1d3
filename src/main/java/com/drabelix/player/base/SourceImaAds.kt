package com.drabelix.player.base

import java.net.URI

import androidx.annotation.Keep

/**
 * Use an IMA ad URL
 *
 * @param builder an instance of this class's Builder which should be used to construct the object
 */
@Keep
open class SourceImaAds protected constructor(builder: Builder) : SourceAds() {
    /**
     * Fails fast with IllegalStateException when the builder's url was never set.
     */
    val url = builder.url ?: error("Missing SourceImaAds.url")

    override fun buildUpon(): Builder {
        return Builder().also { it.applyFrom(this) }
    }

    override fun equals(other: Any?) =
        other is SourceImaAds
                && (url == other.url)

    /**
     * url is never null here, so it can be hashed directly.
     */
    override fun hashCode(): Int {
        return url.hashCode()
    }

    override fun toString(): String {
        return url.toString()
    }

    @Keep
    open class Builder : SourceAds.Builder() {
        var url: URI? = null

        /**
         * Applies the relevant properties from the source to the builder.
         *
         * @param source the source instance to apply the properties from
         */
        open fun applyFrom(source: SourceImaAds) {
            // Copies only url; the base SourceAds.Builder fields are not copied here.
            url = source.url
        }

        override fun build(): SourceImaAds = SourceImaAds(this)
    }
}
