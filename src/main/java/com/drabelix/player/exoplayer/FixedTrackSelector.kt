package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectorResult

/**
 * A [TrackSelector] wrapper that delays initialization of the wrapped [TrackSelector] until the moment that
 * tracks are selected. The destination [TrackSelector] is allowed to have any type.
 */
class FixedTrackSelector(private val original: TrackSelector) : BaseTrackSelector() {

    private var initialized = false

    @Throws(ExoPlaybackException::class)
    override fun selectTracks(
        rendererCapabilities: Array<out RendererCapabilities>,
        trackGroups: TrackGroupArray,
        periodId: MediaSource.MediaPeriodId,
        timeline: Timeline
    ): TrackSelectorResult {
        // The wrapped selector is initialized on the first selection and only once, so it uses the
        // bandwidth meter that is available at that point.
        if (!initialized) {
            initialized = true
            // When the wrapped selector invalidates, this selector invalidates too, so the player
            // selects tracks again.
            original.init({ invalidate() }, bandwidthMeter)
        }

        return original.selectTracks(rendererCapabilities, trackGroups, periodId, timeline)
    }

    override fun onSelectionActivated(info: Any?) {
        original.onSelectionActivated(info)
    }

}
