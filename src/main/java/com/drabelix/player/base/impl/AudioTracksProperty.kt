/*
 * Audio form of TracksProperty: it supplies audio-specific event objects for adding, changing and
 * removing a track, each paired with a "Compat" variant built from more general track event types.
 * It also exposes the base class's current tracks, and the entry at selectedIndex, under audio
 * names.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.AddAudioTrackEvent
import com.drabelix.player.base.AddTrackEvent
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.AudioTrackChangeEvent
import com.drabelix.player.base.ChangeAudioTrackEvent
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.RemoveAudioTrackEvent
import com.drabelix.player.base.RemoveTrackEvent

internal class AudioTracksProperty(events: EventListener) : TracksProperty<AudioTrack>(events) {
    override fun buildAddEvent(track: AudioTrack): Event = AddAudioTrackEvent(track)

    override fun buildAddEventCompat(track: AudioTrack): Event = AddTrackEvent(track)

    override fun buildChangeEvent(track: AudioTrack): Event = ChangeAudioTrackEvent(track)

    override fun buildChangeEventCompat(track: AudioTrack): Event = AudioTrackChangeEvent(track)

    override fun buildRemoveEvent(track: AudioTrack): Event = RemoveAudioTrackEvent(track)

    override fun buildRemoveEventCompat(track: AudioTrack): Event = RemoveTrackEvent(track)

    val audioTracks
        get() = currentTracks

    val selectedAudioTrack
        get() = currentTracks.getOrNull(selectedIndex)
}
