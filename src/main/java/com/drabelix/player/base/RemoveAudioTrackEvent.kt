/*
 * Event data class carrying one audio track, compared by that track.
 */
package com.drabelix.player.base

public data class RemoveAudioTrackEvent(val track: AudioTrack) : Event()
