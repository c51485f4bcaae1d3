/*
 * Playback states of a timeline event, each paired with a lowercase string code that toString
 * returns and parse maps back.
 */
package com.drabelix.player.base

/**
 * Playback state of a timeline event.
 */
enum class TimelineEventPlayed(val value: String) {
    UNPLAYED("unplayed"),
    PLAYING_UNSKIPPABLE("unskippable"),
    PLAYING_SKIPPABLE("skippable"),
    PLAYED("played"),
    SKIPPED("skipped");

    override fun toString() = value

    companion object {
        /**
         * Null or unknown codes return null rather than throwing, and matching is exact and
         * case-sensitive.
         */
        fun parse(value: String?): TimelineEventPlayed? = when (value) {
            UNPLAYED.value -> UNPLAYED
            PLAYING_UNSKIPPABLE.value -> PLAYING_UNSKIPPABLE
            PLAYING_SKIPPABLE.value -> PLAYING_SKIPPABLE
            PLAYED.value -> PLAYED
            SKIPPED.value -> SKIPPED
            else -> null
        }
    }

}
