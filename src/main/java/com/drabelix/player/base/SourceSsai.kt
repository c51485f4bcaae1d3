package com.drabelix.player.base

import java.io.Serializable

/**
 * Base class for server-side ad insertion configurations for sources.
 */
abstract class SourceSsai : Serializable {

    /**
     * Return a builder from the existing configuration.
     */
    abstract fun buildUpon(): Builder

    /**
     * Base builder class for a server-side ad insertion configuration for sources.
     */
    abstract class Builder {

        /**
         * Build an immutable configuration.
         */
        abstract fun build(): SourceSsai
    }
}

/**
 * Build a [SourceSsaiGoogleDai] from scratch.
 */
fun SourceSsaiGoogleDai(block: SourceSsaiGoogleDai.Builder.() -> Unit) = SourceSsaiGoogleDai.Builder().also(block).build()
