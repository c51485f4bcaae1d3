/*
 * Data-class Event whose only payload is one TextTrack, compared by value.
 */
package com.drabelix.player.base

data class AddTextTrackEvent (
  val track:TextTrack) : Event()
