/*
 * Data-class Event whose only payload is one VideoTrack, compared by value.
 */
package com.drabelix.player.base

data class AddVideoTrackEvent (
  val track:VideoTrack) : Event()
