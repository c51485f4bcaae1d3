/*
 * Immutable timeline event built from a mutable Builder: the constructor copies the builder's five
 * fields once, and buildUpon and withPlayed make changed copies by seeding a new Builder with
 * applyFrom. Equality compares all five fields, but the hash uses only start.
 */
package com.drabelix.player.base

/**
 * An event on the playback timeline, such as a chapter, with its name, bounds and played state.
 */
open class TimelineEvent protected constructor(builder: Builder) {

    val type: SourceTimelineEventType
    val played: TimelineEventPlayed

    /**
     * maybe null
     */
    val name: String?
    val start: Double
    val end: Double

    init {
        type = builder.type
        played = builder.played
        name = builder.name
        start = builder.start
        end = builder.end
    }

    override fun equals(other: Any?) = other is TimelineEvent &&
            type == other.type &&
            start == other.start &&
            end == other.end &&
            name == other.name &&
            played == other.played
    /**
     * The hash uses start alone, which equals also compares, so equal events hash alike; events
     * that differ only in name or played state collide.
     */
    override fun hashCode() = start.hashCode()

    open fun buildUpon() = Builder().apply { applyFrom(this@TimelineEvent) }
    /**
     * When the state already matches, no copy is built and this same instance is returned.
     */
    open fun withPlayed(played: TimelineEventPlayed) =
            if (this.played != played)
                buildUpon().apply { this.played = played }.build()
            else
                this

    open class Builder {
        var type = SourceTimelineEventType.CHAPTER
        var played = TimelineEventPlayed.UNPLAYED
        var name: String? = null
        var start = 0.0
        var end = 0.0

        open fun applyFrom(source: TimelineEvent) {
            type = source.type
            played = source.played
            name = source.name
            start = source.start
            end = source.end
        }

        open fun build() = TimelineEvent(this)
    }

}
