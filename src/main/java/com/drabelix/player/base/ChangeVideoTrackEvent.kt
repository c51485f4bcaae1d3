/*
 * Event wrapping a VideoTrack; equality compares only the wrapped track.
 */
package com.drabelix.player.base

data class ChangeVideoTrackEvent(val track: VideoTrack): Event()
