/*
 * Deprecated event data class holding a generic Track, compared by track.
 */
package com.drabelix.player.base

@Deprecated(message = "Use more type-specific events")
public data class RemoveTrackEvent(val track: Track) : Event()
