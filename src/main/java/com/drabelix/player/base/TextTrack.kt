/*
 * Subtitle track that adds a forced flag to Track. Its Builder starts with kind set to SUBTITLES
 * and carries forced through buildUpon and build.
 */
package com.drabelix.player.base

open class TextTrack protected constructor(builder: Builder) : Track(builder) {
    val forced = builder.forced

    override fun buildUpon() = Builder().apply { applyFrom(this@TextTrack) }

    override fun equals(other: Any?): Boolean {
        return other is TextTrack && forced == other.forced && super.equals(other)
    }

    override fun hashCode() = id.hashCode()

    open class Builder : Track.Builder() {
        init {
            kind = TrackKind.SUBTITLES
        }

        var forced: Boolean = false

        open fun applyFrom(source: TextTrack) {
            super.applyFrom(source)
            forced = source.forced
        }

        // Passing a TextTrack to the Track overload still copies forced, because the call is
        // routed to the TextTrack overload.
        override fun applyFrom(source: Track) {
            if (source is TextTrack) applyFrom(source)
            else super.applyFrom(source)
        }

        override fun build() = TextTrack(this)
    }
}
