/*
 * Represents no authorization as a single object: buildUpon returns a stateless builder whose
 * build returns that same object.
 */
package com.drabelix.player.base

/**
 * A [SourceAuthorization] instance representing no authorization.
 */
object SourceAuthorizationNone : SourceAuthorization() {
    override fun buildUpon() = Builder

    object Builder : SourceAuthorization.Builder() {
        override fun build(): SourceAuthorization = SourceAuthorizationNone
    }

    /**
     * Compares by type, not identity, so a copy made by Java deserialization still equals this
     * object.
     */
    override fun equals(other: Any?) = other is SourceAuthorizationNone

    override fun hashCode() = 897149827

    override fun toString() = "SourceAuthorizationNone"
}
