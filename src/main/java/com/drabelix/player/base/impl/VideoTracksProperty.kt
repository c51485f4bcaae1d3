/*
 * Gives video tracks their own events and sizes on top of the shared track bookkeeping, and
 * reports when the shown picture size changes. Each add, remove or change maps to a video-specific
 * event and a second counterpart event. Each of the three track callbacks lets the base class
 * update the list and selection first, then calls postResize. postResize compares the now selected
 * track with the one stored by its previous call and posts a ResizeEvent when presence or size
 * differs. previousVideoTrack is the only state this class adds to the base.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.AddTrackEvent
import com.drabelix.player.base.AddVideoTrackEvent
import com.drabelix.player.base.ChangeVideoTrackEvent
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.RemoveTrackEvent
import com.drabelix.player.base.RemoveVideoTrackEvent
import com.drabelix.player.base.ResizeEvent
import com.drabelix.player.base.VideoTrack
import com.drabelix.player.base.VideoTrackChangeEvent

class VideoTracksProperty(events: EventListener) : TracksProperty<VideoTrack>(events) {

    //region events

    override fun buildAddEvent(track: VideoTrack): Event = AddVideoTrackEvent(track)
    override fun buildAddEventCompat(track: VideoTrack): Event = AddTrackEvent(track)

    override fun buildRemoveEvent(track: VideoTrack): Event = RemoveVideoTrackEvent(track)
    override fun buildRemoveEventCompat(track: VideoTrack): Event = RemoveTrackEvent(track)

    override fun buildChangeEvent(track: VideoTrack): Event = ChangeVideoTrackEvent(track)
    override fun buildChangeEventCompat(track: VideoTrack): Event = VideoTrackChangeEvent(track)

    //endregion

    val selectedVideoTrack: VideoTrack?
        get() = currentTracks.getOrNull(selectedIndex)

    /**
     * Is 0 when nothing is selected, because getOrNull turns an index of -1, or any index outside
     * the list, into null.
     */
    val videoWidth: Int
        get() = selectedVideoTrack?.width ?: 0

    val videoHeight: Int
        get() = selectedVideoTrack?.height ?: 0

    val videoTracks: List<VideoTrack>
        get() = currentTracks

    private var previousVideoTrack: VideoTrack? = null

    /**
     * Posts a [ResizeEvent] when the selected track's dimensions differ from the previously selected one.
     */
    private fun postResize() {
        val selectedVideoTrack = selectedVideoTrack
        val previousVideoTrack = previousVideoTrack
        val resized = if (selectedVideoTrack == null) {
            previousVideoTrack != null
        } else {
            // Example: 1280x720 followed by 1920x1080 counts as a resize, while a different track
            // that is also 1280x720 does not; losing the selection counts as a resize to no track.
            previousVideoTrack == null || selectedVideoTrack.width != previousVideoTrack.width || selectedVideoTrack.height != previousVideoTrack.height
        }
        // Stored whether or not an event fires, so each call compares against the selection seen
        // by the call before it.
        this.previousVideoTrack = selectedVideoTrack

        if (resized) {
            events.onEvent(ResizeEvent())
        }
    }

    override fun onTrackSelected(selectedIndex: Int) {
        // The base call must come first so selectedVideoTrack already reflects the new index; any
        // change event from the base is therefore posted before the ResizeEvent.
        super.onTrackSelected(selectedIndex)
        postResize()
    }

    override fun onTracksInitialized(tracks: List<VideoTrack>) {
        super.onTracksInitialized(tracks)
        postResize()
    }

    override fun onTracksChanged(tracks: List<VideoTrack>) {
        super.onTracksChanged(tracks)
        postResize()
    }
}
