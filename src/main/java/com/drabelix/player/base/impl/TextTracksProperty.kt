/*
 * Adapts the generic track property to text tracks by supplying the events for a track being
 * added, changed or removed. Each event comes in a text-specific form and a Compat form that uses
 * the generic event type. It also exposes the current track list and the selected track, both read
 * from the base class state.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.AddTextTrackEvent
import com.drabelix.player.base.AddTrackEvent
import com.drabelix.player.base.ChangeTextTrackEvent
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.RemoveTextTrackEvent
import com.drabelix.player.base.RemoveTrackEvent
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.TextTrackChangeEvent

class TextTracksProperty(
    events: EventListener,
) : TracksProperty<TextTrack>(
    events,
) {
    override fun buildAddEvent(
        track: TextTrack,
    ): Event = AddTextTrackEvent(track)

    /**
     * The Compat builders create the generic track event types for the same track.
     */
    override fun buildAddEventCompat(
        track: TextTrack,
    ): Event = AddTrackEvent(track)

    override fun buildChangeEvent(
        track: TextTrack,
    ): Event = ChangeTextTrackEvent(track)

    override fun buildChangeEventCompat(
        track: TextTrack,
    ): Event = TextTrackChangeEvent(track)

    override fun buildRemoveEvent(
        track: TextTrack,
    ): Event = RemoveTextTrackEvent(track)

    override fun buildRemoveEventCompat(
        track: TextTrack,
    ): Event = RemoveTrackEvent(track)

    /**
     * getOrNull yields null instead of throwing when selectedIndex is outside the list, for
     * example negative.
     */
    val selectedTextTrack: TextTrack?
        get() = currentTracks.getOrNull(selectedIndex)


    val textTracks: List<TextTrack>
        get() = currentTracks
}
