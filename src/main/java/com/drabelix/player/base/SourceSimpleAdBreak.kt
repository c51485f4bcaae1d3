package com.drabelix.player.base

import java.io.Serializable

/**
 * A container for ads at a particular [position].
 */
open class SourceSimpleAdBreak protected constructor(builder: Builder) : Serializable {

    /**
     * The [SourceSimpleAdPosition] of this [SourceSimpleAdBreak].
     */
    val position: SourceSimpleAdPosition = builder.position

    /**
     * The [SourceSimpleAd]s in this [SourceSimpleAdBreak].
     */
    val ads: List<SourceSimpleAd> = builder.ads.toList()

    /**
     * Creates an equivalent [Builder] from this.
     */
    open fun buildUpon() = Builder().also { it.applyFrom(this) }

    /**
     * Whether the given object is a [SourceSimpleAdBreak] with the same position and ads.
     */
    override fun equals(other: Any?): Boolean = other is SourceSimpleAdBreak
        && position == other.position
        && ads == other.ads

    /**
     * Hashes on position alone, matching equals since equal breaks share a position.
     */
    override fun hashCode(): Int = position.hashCode()

    /**
     * Renders as the position followed by the ad urls, for example "PreRoll: [a, b]".
     */
    override fun toString(): String = "$position: [${ads.joinToString()}]"

    /**
     * A mutable builder for [SourceSimpleAdBreak].
     */
    open class Builder {

        /**
         * The [SourceSimpleAdPosition] of the [SourceSimpleAdBreak].
         */
        var position: SourceSimpleAdPosition = SourceSimpleAdPosition.PreRoll

        /**
         * The [SourceSimpleAd]s of the [SourceSimpleAdBreak].
         */
        var ads: MutableList<SourceSimpleAd> = mutableListOf()

        /**
         * Initializes this [Builder] from the given [SourceSimpleAdBreak].
         */
        open fun applyFrom(source: SourceSimpleAdBreak) {
            position = source.position
            // Copied into a new mutable list so edits to the builder never reach the source break,
            // whose ads were copied at construction.
            ads = source.ads.toMutableList()
        }

        /**
         * Creates a new [SourceSimpleAdBreak] from this [Builder].
         */
        open fun build() = SourceSimpleAdBreak(this)
    }
}
