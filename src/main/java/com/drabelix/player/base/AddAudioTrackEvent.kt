/*
 * Data-class Event whose only payload is one AudioTrack, compared by value.
 */
package com.drabelix.player.base

data class AddAudioTrackEvent (
  val track:AudioTrack) : Event()
