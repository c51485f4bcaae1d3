package com.drabelix.player.base

import java.io.Serializable
import java.net.URI

import androidx.annotation.Keep

/**
 * [SourcePoster] describes an URL that should be loaded while the player is otherwise
 * unavailable.
 *
 * @param url the URL of the resource described by this instance
 * @param width the width of the resource - set to zero if unavailable
 * @param height the height of the resource - set to zero if unavailable
 */
@Keep
open class SourcePoster(
    val url: URI,
    val width: Int,
    val height: Int
) : Serializable {

    /**
     * [SourcePoster]'s constructor.
     *
     * @param builder an instance of [SourcePoster]'s builder class
     */
    constructor(builder: Builder) : this(
        builder.url ?: error("Missing SourceImage.url"),
        builder.width,
        builder.height
    )

    /**
     * This method gives a builder initialized from this [SourcePoster].
     * The use case for this would be to take an existing instance and then to modify just one of the
     * source's existing properties using the builder.
     *
     * @returns fresh instance of [SourcePoster]'s builder class initialized with properties from this
     * instance of the source.
     */
    open fun buildUpon() = Builder().also { it.applyFrom(this) }

    /**
     * Determines whether or not this image poster is equal to a given object.
     *
     * @param `object` the object to compare to
     * @returns true if the images have equal properties, false otherwise
     */
    override fun equals(`object`: Any?) =
        `object` is SourcePoster
                && url == `object`.url
                && width == `object`.width
                && height == `object`.height

    /**
     * Hashes only url, which equals also compares, so equal posters share a hash.
     */
    override fun hashCode() = url.hashCode()

    /**
     * Example output: a 640 by 360 poster prints as its URL followed by " (640x360)".
     */
    override fun toString() = url.toString() + " (" + width + "x" + height + ")"

    /**
     * width and height default to 0, which means the size is unknown; url must be set before
     * build.
     */
    open class Builder {

        var url: URI? = null
        /**
         * [SourcePoster] width
         */
        var width: Int = 0
        /**
         * [SourcePoster] height
         */
        var height: Int = 0

        /**
         * Applies the relevant properties from the source to the builder.
         *
         * @param source The [SourcePoster] instance from which you want the relevant properties
         * applied.
         */
        open fun applyFrom(source: SourcePoster) {
            url = source.url
            width = source.width
            height = source.height
        }

        /**
         * Throws IllegalStateException when url is null.
         */
        open fun build(): SourcePoster = SourcePoster(this)
    }
}
