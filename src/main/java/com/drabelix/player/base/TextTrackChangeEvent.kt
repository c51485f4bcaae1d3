/*
 * Deprecated event holding a track; ChangeTextTrackEvent replaces it.
 */
package com.drabelix.player.base

@Deprecated("Renamed to ChangeTextTrackEvent", replaceWith = ReplaceWith("ChangeTextTrackEvent"))
data class TextTrackChangeEvent(val track: Track) : Event()
