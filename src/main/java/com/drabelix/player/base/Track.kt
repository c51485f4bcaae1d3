/*
 * Serializable base for media tracks whose subclasses supply concrete builders. A subclass Builder
 * fills the shared fields, and build passes it to the protected constructor, which copies them and
 * rejects a missing id. buildUpon goes the other way, with applyFrom seeding a builder from an
 * existing track.
 */
package com.drabelix.player.base

import java.io.Serializable

abstract class Track protected constructor(builder: Builder) : Serializable {

    val id: String
    val kind: TrackKind
    val label: String?
    val language: String?
    val default: Boolean
    val selected: Boolean

    init {
        // The builder id starts null, so building without setting an id throws
        // IllegalStateException.
        id = builder.id ?: throw IllegalStateException("Missing TrackInfo.id")
        kind = builder.kind
        label = builder.label
        language = builder.language
        default = builder.default
        selected = builder.selected
    }

    override fun equals(other: Any?) = other is Track && id == other.id && kind == other.kind &&
            label == other.label && language == other.language &&
            default == other.default && selected == other.selected
    /**
     * The hash uses only id, which equals also compares, so equal tracks hash alike.
     */
    override fun hashCode() = id.hashCode()
    override fun toString() = "${javaClass.simpleName}(id=$id, label=$label)"

    abstract fun buildUpon(): Builder
    abstract class Builder {

        var id: String? = null
        var kind: TrackKind = TrackKind.UNDEFINED
        var label: String? = null
        var language: String? = null
        var default = false
        var selected = false

        open fun applyFrom(source: Track) {
            id = source.id
            kind = source.kind
            label = source.label
            language = source.language
            default = source.default
            selected = source.selected
        }

        abstract fun build(): Track

    }

}
