/*
 * Deprecated data-class Event holding any Track, unlike the type-specific variants.
 */
package com.drabelix.player.base

@Deprecated("Use more type-specific events")
data class AddTrackEvent (
  val track:Track) : Event()
