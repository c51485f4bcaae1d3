/*
 * Event data class carrying one video track, compared by that track.
 */
package com.drabelix.player.base

public data class RemoveVideoTrackEvent(val track: VideoTrack) : Event()
