/*
 * A deprecated event that carries a Track; ChangeVideoTrackEvent replaces it.
 */
package com.drabelix.player.base

@Deprecated("Renamed to ChangeVideoTrackEvent", ReplaceWith("ChangeVideoTrackEvent"))
data class VideoTrackChangeEvent(val track: Track): Event()
