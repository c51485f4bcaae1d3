package com.drabelix.player.base

import java.io.Serializable

/**
 * Base class for thumbnails for sources.
 */
abstract class SourceThumbnails : Serializable {

    /**
     * Get the type of the thumbnail source.
     */
    abstract val type: String

    /**
     * Return a builder from the existing configuration.
     */
    abstract fun buildUpon(): Builder

    /**
     * Base builder class for a thumbnails configuration for sources.
     */
    abstract class Builder {
        /**
         * Build an immutable configuration.
         */
        abstract fun build(): SourceThumbnails
    }
}
