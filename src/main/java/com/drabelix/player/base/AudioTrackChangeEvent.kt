/*
 * Deprecated data-class Event holding a Track, replaced by ChangeAudioTrackEvent.
 */
package com.drabelix.player.base

@Deprecated("Renamed to ChangeAudioTrackEvent", ReplaceWith("ChangeAudioTrackEvent"))
data class AudioTrackChangeEvent (
  val track:Track) : Event()
