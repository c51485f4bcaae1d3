package com.drabelix.player.base

import java.net.URI

/**
 * Represents a subtitle or caption track at its source.
 */
open class SourceTextTrack protected constructor(builder: Builder) : TextTrack(builder) {

    /**
     * The text track will be selected automatically depending on language settings.
     */
    val autoSelect: Boolean = builder.autoSelect

    /**
     * The URL to the resource of the subtitle or caption.
     */
    val url: URI? = builder.url

    /**
     * The MIME type of the resource at [url].
     */
    val mimeType: MimeType? = builder.mimeType

    /**
     * Authorization data for requests to the subtitle or caption.
     */
    val authorization: SourceAuthorization? = builder.authorization

    override fun buildUpon(): Builder {
        return Builder().also {
            it.applyFrom(this)
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is SourceTextTrack && super.equals(other) &&
                autoSelect == other.autoSelect &&
                url == other.url &&
                mimeType == other.mimeType &&
                authorization == other.authorization
    }

    override fun hashCode(): Int {
        // Hashing only url stays consistent with equals, which also compares url; a null url
        // hashes to 0.
        return url.hashCode()
    }

    override fun toString(): String {
        return "$label (language=$language, url=$url)"
    }

    /**
     * See [SourceTextTrack].
     */
    open class Builder : TextTrack.Builder() {

        var autoSelect = false

        var url: URI? = null

        var mimeType: MimeType? = null

        var authorization: SourceAuthorization? = null

        /**
         * Apply properties of a text track source.
         */
        open fun applyFrom(source: SourceTextTrack) {
            // The base TextTrack fields are copied first, then the source-specific ones.
            super.applyFrom(source)
            autoSelect = source.autoSelect
            url = source.url
            mimeType = source.mimeType
            authorization = source.authorization
        }

        override fun build(): SourceTextTrack {
            // A missing or empty id falls back to the URL text; when url is also null, id stays
            // null.
            if (id.isNullOrEmpty()) {
                id = url?.toString()
            }
            return SourceTextTrack(this)
        }
    }
}

/**
 * Build a [SourceTextTrack] from scratch.
 */
fun SourceTextTrack(block: SourceTextTrack.Builder.() -> Unit) = SourceTextTrack.Builder().also(block).build()
