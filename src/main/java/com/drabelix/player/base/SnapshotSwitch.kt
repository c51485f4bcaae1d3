/*
 * Lets callers alternate between an immutable snapshot and a mutable builder while keeping only
 * one of them at a time. Each getter converts from the other form on demand and discards the form
 * it converted from, and each setter replaces both.
 */
package com.drabelix.player.base

// Holds either a snapshot or a builder and converts lazily to whichever form is requested.
class SnapshotSwitch<TSnapshot, TBuilder>(
    initial: TSnapshot,
    private val toSnapshot: (TBuilder) -> TSnapshot,
    private val toBuilder: (TSnapshot) -> TBuilder,
) {
    private var snapshotInternal: TSnapshot? = initial

    private var builderInternal: TBuilder? = null

    var builder: TBuilder
        get() =
            builderInternal ?: snapshotInternal?.let(toBuilder)?.also {
                snapshotInternal = null
                builderInternal = it
            } ?: throw IllegalStateException("SnapshotSwitch has to always have at least one value")
        set(value) {
            snapshotInternal = null
            builderInternal = value
        }

    var snapshot: TSnapshot
        get() =
            snapshotInternal ?: builderInternal?.let(toSnapshot)?.also {
                snapshotInternal = it
                builderInternal = null
            } ?: throw IllegalStateException("SnapshotSwitch has to always have at least one value")
        set(value) {
            snapshotInternal = value
            builderInternal = null
        }
}
