package com.drabelix.player.base

import java.io.Serializable

/**
 * Common base for other drm objects
 */
abstract class SourceDrm : Serializable {
    /** Returns a new builder, pre populated with the values of this object */
    abstract fun buildUpon(): Builder

    /** Gets the drm package name. */
    abstract val packageName: String

    /**
     * Each subclass builder returns its own concrete type from build, so the top-level factory
     * functions keep the specific type.
     */
    abstract class Builder {
        /** Returns a immutable [SourceDrm] instance with the values from this builder */
        abstract fun build(): SourceDrm
    }
}

/**
 * Constructs a new [SourceDrmClearkey].
 */
fun SourceDrmClearkey(block: SourceDrmClearkey.Builder.() -> Unit): SourceDrmClearkey =
    SourceDrmClearkey.Builder().apply(block).build()

/**
 * Constructs a new [SourceDrmFairplay].
 */
fun SourceDrmFairplay(block: SourceDrmFairplay.Builder.() -> Unit): SourceDrmFairplay =
    SourceDrmFairplay.Builder().apply(block).build()

/**
 * Constructs a new [SourceDrmPlayready].
 */
fun SourceDrmPlayready(block: SourceDrmPlayready.Builder.() -> Unit): SourceDrmPlayready =
    SourceDrmPlayready.Builder().apply(block).build()

/**
 * Constructs a new [SourceDrmUnrecognized].
 */
fun SourceDrmUnrecognized(block: SourceDrmUnrecognized.Builder.() -> Unit): SourceDrmUnrecognized =
    SourceDrmUnrecognized.Builder().apply(block).build()

/**
 * Constructs a new [SourceDrmWidevine].
 */
fun SourceDrmWidevine(block: SourceDrmWidevine.Builder.() -> Unit): SourceDrmWidevine =
    SourceDrmWidevine.Builder().apply(block).build()

/**
 * Constructs a new [SourceDrmWidevineComcast].
 */
fun SourceDrmWidevineComcast(block: SourceDrmWidevineComcast.Builder.() -> Unit): SourceDrmWidevineComcast =
    SourceDrmWidevineComcast.Builder().apply(block).build()

/**
 * Constructs a new [SourceDrmWidevineVualto].
 */
fun SourceDrmWidevineVualto(block: SourceDrmWidevineVualto.Builder.() -> Unit): SourceDrmWidevineVualto =
    SourceDrmWidevineVualto.Builder().apply(block).build()
