package com.drabelix.player.base

import java.io.Serializable

/**
 * Represents a thumbnail position at a specific time position.
 */
open class SourceThumbnailPosition protected constructor(builder: Builder) : Serializable {

    /**
     * The number of seconds in the media where the item will be played.
     */
    val timePosition: Double = builder.timePosition

    /**
     * The horizontal coordinate of the thumbnail.
     */
    val coordinateX: Int = builder.coordinateX

    /**
     * The vertical coordinate of the thumbnail.
     */
    val coordinateY: Int = builder.coordinateY

    /**
     * Always returns the base Builder, so a subclass must override this to keep its own fields.
     */
    open fun buildUpon(): Builder {
        return Builder().also {
            it.applyFrom(this)
        }
    }

    /**
     * See [SourceThumbnailPosition].
     */
    open class Builder {

        /**
         * All values default to zero, so a position built without settings is at 0 seconds with
         * coordinates (0, 0).
         */
        var timePosition: Double = 0.0

        var coordinateX: Int = 0

        var coordinateY: Int = 0

        /**
         * Apply properties of a thumbnail position source.
         */
        open fun applyFrom(source: SourceThumbnailPosition) {
            timePosition = source.timePosition
            coordinateX = source.coordinateX
            coordinateY = source.coordinateY
        }

        /**
         * No equals or hashCode is defined, so two positions with the same values are still
         * unequal.
         */
        open fun build(): SourceThumbnailPosition = SourceThumbnailPosition(this)
    }
}
