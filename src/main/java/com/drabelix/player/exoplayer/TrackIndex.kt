/*
 * Holds a track's position in its group and its group's position, together with both counts.
 */
package com.drabelix.player.exoplayer

data class TrackIndex(
    val groupIndex: Int,
    val groupCount: Int,
    val trackIndex: Int,
    val trackCount: Int
)
