/*
 * Event wrapping an AudioTrack; equality compares only the wrapped track.
 */
package com.drabelix.player.base

data class ChangeAudioTrackEvent(val track: AudioTrack): Event()
