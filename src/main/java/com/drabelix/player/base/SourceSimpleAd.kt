package com.drabelix.player.base

import java.io.Serializable
import java.net.URI

/**
 * A simple ad, described by its [url], [mimeType] and [duration].
 */
open class SourceSimpleAd protected constructor(builder: Builder) : Serializable {

    /**
     * The url of the ad media.
     */
    val url: URI = builder.url ?: throw IllegalStateException("Missing SourceSimpleAd.url")

    /**
     * The [MimeType] of the ad.
     */
    val mimeType: MimeType? = builder.mimeType

    /**
     * The duration of the ad.
     */
    val duration: Double = builder.duration

    /**
     * Creates an equivalent [Builder] from this.
     */
    open fun buildUpon() = Builder().also { it.applyFrom(this) }

    /**
     * Whether the given object is a [SourceSimpleAd] with the same url, mime type, and duration.
     */
    override fun equals(other: Any?): Boolean = other is SourceSimpleAd
        && url == other.url
        && mimeType == other.mimeType
        && duration == other.duration

    /**
     * Only url is hashed, which stays consistent with equals because equal ads share a url.
     */
    override fun hashCode(): Int = url.hashCode()

    /**
     * Prints only the url, which is how ads appear in an ad break's toString.
     */
    override fun toString(): String = url.toString()

    /**
     * A mutable builder for [SourceSimpleAd].
     */
    open class Builder {

        /**
         * The  [url].
         */
        var url: URI? = null

        /**
         * The  [mimeType].
         */
        var mimeType: MimeType? = null

        /**
         * The  [duration].
         */
        var duration: Double = 0.0

        /**
         * Initializes this [Builder] from the given [SourceSimpleAd].
         */
        open fun applyFrom(source: SourceSimpleAd) {
            // Copies every field, so build() afterwards yields an ad equal to source.
            url = source.url
            mimeType = source.mimeType
            duration = source.duration
        }

        /**
         * Creates a new [SourceSimpleAd] from this [Builder].
         *
         * @throws IllegalStateException If [url] is not defined.
         */
        open fun build() = SourceSimpleAd(this)
    }
}
