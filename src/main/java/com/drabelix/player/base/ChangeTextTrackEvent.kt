/*
 * Event wrapping a TextTrack; equality compares only the wrapped track.
 */
package com.drabelix.player.base

data class ChangeTextTrackEvent(val track: TextTrack): Event()
