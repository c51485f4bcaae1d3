/*
 * Declares the abstract thumbnails type and its builder contract. It also provides top-level
 * functions that run a block on a fresh builder and build the result, or copy an existing value
 * through buildUpon, apply a block and build a new value.
 */
package com.drabelix.player.base

import java.io.Serializable
import kotlin.ReplaceWith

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

/**
 * The block runs before build, so fields it leaves unset stay at the builder defaults of 0.0, 0
 * and 0.
 */
fun SourceThumbnailPosition(block: SourceThumbnailPosition.Builder.() -> Unit): SourceThumbnailPosition {
    return SourceThumbnailPosition.Builder().apply(block).build()
}

/**
 * Deprecated alias that builds exactly what SourceThumbnailsStreamOne(block) builds; ReplaceWith
 * lets the IDE rewrite calls.
 */
@Deprecated("Use explicitly SourceThumbnailsStreamOne", ReplaceWith("SourceThumbnailsStreamOne(block)"))
fun SourceThumbnailSpritesheet(
    block: SourceThumbnailsStreamOne.Builder.() -> Unit
): SourceThumbnailsStreamOne {
    return SourceThumbnailsStreamOne.Builder().apply(block).build()
}

fun SourceThumbnailsBackstage(block: SourceThumbnailsBackstage.Builder.() -> Unit): SourceThumbnailsBackstage {
    return SourceThumbnailsBackstage.Builder().apply(block).build()
}

fun SourceThumbnailsStreamOne(block: SourceThumbnailsStreamOne.Builder.() -> Unit): SourceThumbnailsStreamOne {
    return SourceThumbnailsStreamOne.Builder().apply(block).build()
}

/**
 * The receiver stays unchanged: buildUpon copies its fields into a new builder, the block edits
 * that copy, and build returns a new instance.
 */
fun SourceThumbnailPosition.buildUpon(block: SourceThumbnailPosition.Builder.() -> Unit): SourceThumbnailPosition {
    return buildUpon().apply(block).build()
}

fun SourceThumbnailsBackstage.buildUpon(block: SourceThumbnailsBackstage.Builder.() -> Unit): SourceThumbnailsBackstage {
    return buildUpon().apply(block).build()
}

fun SourceThumbnailsStreamOne.buildUpon(block: SourceThumbnailsStreamOne.Builder.() -> Unit): SourceThumbnailsStreamOne {
    return buildUpon().apply(block).build()
}
