package com.drabelix.player.base.impl

import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.Track

abstract class TracksProperty<TTrack : Track>(protected val events: EventListener) {

    //region events

    abstract fun buildAddEvent(track: TTrack): Event
    abstract fun buildAddEventCompat(track: TTrack): Event

    abstract fun buildRemoveEvent(track: TTrack): Event
    abstract fun buildRemoveEventCompat(track: TTrack): Event

    abstract fun buildChangeEvent(track: TTrack): Event
    abstract fun buildChangeEventCompat(track: TTrack): Event

    //endregion

    /**
     * Index of the selected track in [currentTracks], or -1 when no track is selected.
     */
    protected var selectedIndex = -1
        private set

    /**
     * All non-selected counterpart-tracks in original state. This list is reset when the tracks are initialized or
     * changed.
     */
    private var unselectedTracks: List<TTrack> = emptyList()
    /**
     * All selected counterpart-tracks in original state. This list is reset when the tracks are initialized or
     * changed.
     */
    private var selectedTracks: List<TTrack> = emptyList()

    /**
     * List of all tracks, some of which may have [TTrack.selected] set, that represents current state. This list may
     * differ from [unselectedTracks] and [selectedTracks] after a track is selected.
     */
    protected var currentTracks: List<TTrack> = emptyList()
        private set

    /**
     * Returns the same instance when the flag already matches, so only tracks whose flag really
     * differs are rebuilt.
     */
    private fun TTrack.withSelected(selected: Boolean): TTrack {
        if (this.selected == selected) {
            return this
        }
        @Suppress("UNCHECKED_CAST")
        return buildUpon().apply { this.selected = selected }.build() as TTrack
    }

    /**
     * Only the newly selected track is reported when both an old and a new index are in range, and
     * no compat event is sent here. An index of -1 or out of range just clears the selection.
     */
    open fun onTrackSelected(selectedIndex: Int) {
        if (selectedIndex == this.selectedIndex) {
            return
        }
        var changedTrack: TTrack? = null
        val newTracks = currentTracks.toMutableList()

        val oldIndex = this.selectedIndex
        if (oldIndex in 0 until newTracks.size) {
            // Restores the previous track from its unselected copy rather than editing the current
            // one, so repeated selections never stack changes.
            val track = unselectedTracks[oldIndex]
            newTracks[oldIndex] = track
            changedTrack = track
        }

        if (selectedIndex in 0 until newTracks.size) {
            val track = selectedTracks[selectedIndex]
            newTracks[selectedIndex] = track
            changedTrack = track
        }

        currentTracks = newTracks
        this.selectedIndex = selectedIndex

        if (changedTrack != null) {
            events.onEvent(buildChangeEvent(changedTrack))
        }
    }

    open fun onTracksInitialized(tracks: List<TTrack>) {
        currentTracks = tracks.toList()
        // The first selected track wins. -1 if none is selected.
        selectedIndex = tracks.indexOfFirst { it.selected }
        unselectedTracks = tracks.map { it.withSelected(false) }
        selectedTracks = tracks.map { it.withSelected(true) }
    }

    /**
     * Tracks are matched by id. With duplicate ids in the current list, only the last one is kept
     * for matching, so the earlier ones are never reported as removed.
     */
    open fun onTracksChanged(tracks: List<TTrack>) {
        val removedTracks = HashMap<Any?, TTrack>(currentTracks.size)
        val added = ArrayList<TTrack>(tracks.size)
        val changed = ArrayList<TTrack>(tracks.size)

        for (track in currentTracks) {
            removedTracks[track.id] = track
        }

        for (newTrack in tracks) {
            val oldTrack = removedTracks.remove(newTrack.id)
            if (oldTrack == null) {
                added += newTrack
            } else if (oldTrack != newTrack) {
                changed += newTrack
            }
        }

        // What is left in the map had no matching id in the new list.
        val removed = removedTracks.values

        // State is replaced before any event is posted, so listeners read the new tracks.
        currentTracks = tracks.toList()
        selectedIndex = tracks.indexOfFirst { it.selected }
        unselectedTracks = tracks.map { it.withSelected(false) }
        selectedTracks = tracks.map { it.withSelected(true) }

        // Events go out as removals, then changes, then additions, each with its primary event
        // before its compat one.
        for (track in removed) events.onEvent(buildRemoveEvent(track))
        for (track in removed) events.onEvent(buildRemoveEventCompat(track))
        for (track in changed) events.onEvent(buildChangeEvent(track))
        for (track in changed) events.onEvent(buildChangeEventCompat(track))
        for (track in added) events.onEvent(buildAddEvent(track))
        for (track in added) events.onEvent(buildAddEventCompat(track))
    }

}
