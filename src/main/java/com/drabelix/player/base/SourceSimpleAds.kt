/*
 * Holds ad breaks as an immutable list, and its Builder edits them per position. The Builder keeps
 * one SnapshotSwitch that converts between a list of built breaks and a mutable map of break
 * builders keyed by position. Because of that map, repeated add calls for one position extend the
 * same break.
 */
package com.drabelix.player.base

/**
 * Video advertisements as a simple structure with positions and advertisements.
 */
open class SourceSimpleAds protected constructor(builder: Builder) : SourceAds() {

    /**
     * The simple ad breaks.
     */
    val adBreaks: List<SourceSimpleAdBreak> = builder.adBreaks

    override fun buildUpon(): Builder {
        return Builder().also {
            it.applyFrom(this)
        }
    }

    override fun equals(other: Any?): Boolean {
        // Equality compares the break lists element by element, so the same breaks in a different
        // order are not equal.
        return other is SourceSimpleAds && adBreaks == other.adBreaks
    }

    override fun hashCode(): Int {
        return adBreaks.hashCode()
    }

    override fun toString(): String {
        return adBreaks.joinToString(prefix = "SourceSimpleAds(", postfix = ")") {
            "${it.position}: [${it.ads.joinToString()}]"
        }
    }

    /**
     * See [SourceSimpleAds].
     */
    open class Builder : SourceAds.Builder() {

        // region builders

        private val snapshotSwitch = SnapshotSwitch<List<SourceSimpleAdBreak>, MutableMap<SourceSimpleAdPosition, SourceSimpleAdBreak.Builder>>(
            emptyList(),
            { toSnapshot(it) },
            { toBuilders(it) }
        )

        /**
         * Builds every per-position builder into a break, in the map's iteration order.
         */
        private fun toSnapshot(builders: Map<SourceSimpleAdPosition, SourceSimpleAdBreak.Builder>) = builders.values.map(SourceSimpleAdBreak.Builder::build)
        /**
         * Keys each break by its position. MidRoll equality uses its offset, so MidRoll(10.0) and
         * MidRoll(20.0) get separate builders, while two breaks both at PreRoll leave only the
         * later one.
         */
        private fun toBuilders(snapshots: List<SourceSimpleAdBreak>) = snapshots.associateTo(HashMap<SourceSimpleAdPosition, SourceSimpleAdBreak.Builder>()) {
            it.position to it.buildUpon().also { builder -> builder.position = it.position }
        }

        // endregion

        /**
         * The simple ad breaks.
         */
        var adBreaks
            get() = snapshotSwitch.snapshot
            set(value) {
                snapshotSwitch.snapshot = value
            }

        /**
         * Create a simple ad break builder.
         */
        protected open fun createAdBreakBuilder() = SourceSimpleAdBreak.Builder()

        /**
         * Returns the builder already stored for this position, or creates one through
         * createAdBreakBuilder, sets its position and stores it so later calls reuse it.
         */
        private fun obtainAdBreak(position: SourceSimpleAdPosition) = snapshotSwitch.builder.let { builders ->
            builders[position] ?: createAdBreakBuilder().also {
                it.position = position
                builders[position] = it
            }
        }

        /**
         * Add a simple advertisement at the specified position.
         */
        fun add(position: SourceSimpleAdPosition, ad: SourceSimpleAd) {
            obtainAdBreak(position).ads.add(ad)
        }

        /**
         * Add a simple advertisement at the specified position.
         */
        fun add(position: SourceSimpleAdPosition, block: SourceSimpleAd.Builder.() -> Unit) = add(position, SourceSimpleAd.Builder().also(block).build())

        /**
         * Apply properties of a simple ads source.
         */
        open fun applyFrom(source: SourceSimpleAds) {
            adBreaks = source.adBreaks
        }

        override fun build() = SourceSimpleAds(this)
    }
}
