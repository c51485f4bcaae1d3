/*
 * Event data class carrying one text track, compared by that track.
 */
package com.drabelix.player.base

public data class RemoveTextTrackEvent(val track: TextTrack) : Event()
