/*
 * Defines the serializable base for authorization objects, whose buildUpon returns a builder that
 * makes a new instance, plus a factory that runs a configuration block on a fresh headers builder
 * and builds it.
 */
package com.drabelix.player.base

import java.io.Serializable

/**
 * Superclass for source authorization objects.
 */
abstract class SourceAuthorization : Serializable {
    abstract fun buildUpon(): Builder

    abstract class Builder {
        abstract fun build(): SourceAuthorization
    }
}

/**
 * Constructs a new [SourceAuthorizationHeaders].
 */
fun SourceAuthorizationHeaders(block: SourceAuthorizationHeaders.Builder.() -> Unit) =
    SourceAuthorizationHeaders.Builder().apply(block).build()
