/*
 * Wraps an ExoPlayer DefaultTrackSelector so that the player's video, audio and text overrides and
 * its track restrictions become selector parameters. The wrapped selector does the actual track
 * choice; this class only rebuilds its parameters from the values kept in the base class. Mapped
 * track info exists only after a selection has been made, so setters called earlier just store
 * their value. The first pass that finds mapped info (from selectTracks or onSelectionActivated)
 * then applies all three track types at once.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.trackselection.TrackSelectorResult
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.TrackKind
import com.drabelix.player.base.TrackRestrictions
import com.drabelix.player.base.VideoTrack

/**
 * The wrapped selector is initialized lazily on the first selectTracks call rather than at
 * construction.
 */
class AdaptedTrackSelector(
    private val original: DefaultTrackSelector,
    private val trackInfoExtractor: TrackInfoExtractor
) : BaseTrackSelector() {

    /**
     * Guards the one-time init of the wrapped selector.
     */
    private var initialized = false
    /**
     * Stays false until parameters have been applied once against real mapped track info; while
     * false, every apply pass covers all three track types.
     */
    private var mappingTrackInfoApplied = false

    override fun onSelectionActivated(info: Any?) {
        // Delegating first lets the wrapped selector record the mapped info of this selection,
        // which applyParameters then reads.
        original.onSelectionActivated(info)
        if (!mappingTrackInfoApplied && original.currentMappedTrackInfo != null) {
            applyParameters(video = true, audio = true, text = true)
        }
    }

    override fun selectTracks(
        rendererCapabilities: Array<out RendererCapabilities>,
        trackGroups: TrackGroupArray,
        periodId: MediaSource.MediaPeriodId,
        timeline: Timeline
    ): TrackSelectorResult {
        if (!initialized) {
            initialized = true
            // Changes in the wrapped selector's parameters then invalidate this selector, so the
            // player asks for a new selection.
            original.init({ invalidate() }, bandwidthMeter)
        }
        // Uses the mapped info of the previous selection, so a setting stored before any selection
        // affects the next choice rather than the first one.
        if (!mappingTrackInfoApplied && original.currentMappedTrackInfo != null) {
            applyParameters(video = true, audio = true, text = true)
        }
        return original.selectTracks(rendererCapabilities, trackGroups, periodId, timeline)
    }

    override var videoOverride: VideoTrack?
        get() = super.videoOverride
        set(value) {
            super.videoOverride = value
            // The other track types keep their current parameters, because the builder starts from
            // the selector's existing values.
            applyParameters(video = true)
        }

    override var audioOverride: AudioTrack?
        get() = super.audioOverride
        set(value) {
            super.audioOverride = value
            applyParameters(audio = true)
        }

    override var textOverride: TextTrack?
        get() = super.textOverride
        set(value) {
            super.textOverride = value
            applyParameters(text = true)
        }

    override var trackRestrictions: TrackRestrictions
        get() = super.trackRestrictions
        set(value) {
            super.trackRestrictions = value
            // Restrictions can shape the automatic choice of any type, so all three are rebuilt.
            applyParameters(video = true, audio = true, text = true)
        }

    private fun applyParameters(video: Boolean = false, audio: Boolean = false, text: Boolean = false) {
        // With no mapped info yet, the new value stays only in the base class until the first
        // selection supplies it.
        val mappedTrackInfo = original.currentMappedTrackInfo ?: return

        val parameters = original.parameters.buildUpon()
        // On the first real pass, all types are applied even if only one flag was set, so values
        // stored before then are not lost.
        if (video || !mappingTrackInfoApplied) {
            applyVideo(mappedTrackInfo, parameters, videoOverride, trackRestrictions)
        }
        if (audio || !mappingTrackInfoApplied) {
            applyAudio(mappedTrackInfo, parameters, audioOverride, trackRestrictions)
        }
        if (text || !mappingTrackInfoApplied) {
            applyText(mappedTrackInfo, parameters, textOverride, trackRestrictions)
        }
        // Assigning the built parameters to the wrapped selector makes it invalidate, which
        // triggers a new selection.
        original.parameters = parameters.build()

        mappingTrackInfoApplied = true
    }

    private fun applyVideo(
        mappedTrackInfo: MappedTrackInfo,
        parameters: DefaultTrackSelector.Parameters.Builder,
        track: VideoTrack?,
        restrictions: TrackRestrictions,
    ) {
        // A null override means automatic selection within the restrictions; a non-null one pins
        // the track whose format id matches.
        if (track == null) {
            TrackRestrictionsAdaptedUpdater.applyAutomaticVideo(mappedTrackInfo, parameters, restrictions)
        } else {
            applyExactTrack(
                mappedTrackInfo,
                parameters,
                C.TRACK_TYPE_VIDEO,
                { index, format, selected -> trackInfoExtractor.getVideoTrack(index, format, selected, null) }
            ) { _, format -> format.id == track.id }
        }
    }

    private fun applyAudio(
        mappedTrackInfo: MappedTrackInfo,
        parameters: DefaultTrackSelector.Parameters.Builder,
        track: AudioTrack?,
        restrictions: TrackRestrictions,
    ) {
        if (track == null) {
            TrackRestrictionsAdaptedUpdater.applyAutomaticAudio(mappedTrackInfo, parameters, restrictions)
        } else {
            applyExactTrack(
                mappedTrackInfo,
                parameters,
                C.TRACK_TYPE_AUDIO,
                { index, format, selected -> trackInfoExtractor.getAudioTrack(index, format, selected, null) }
            ) { _, format -> format.id == track.id }
        }
    }

    private fun applyText(
        mappedTrackInfo: MappedTrackInfo,
        parameters: DefaultTrackSelector.Parameters.Builder,
        track: TextTrack?,
        restrictions: TrackRestrictions,
    ) {
        if (track == null) {
            TrackRestrictionsAdaptedUpdater.applyAutomaticText(mappedTrackInfo, parameters, restrictions)
        } else if (track.kind === TrackKind.EMPTY) {
            TrackRestrictionsAdaptedUpdater.applyDisableTrack(mappedTrackInfo, parameters, C.TRACK_TYPE_TEXT)
        } else {
            applyExactTrack(
                mappedTrackInfo,
                parameters,
                C.TRACK_TYPE_TEXT,
                trackInfoExtractor::getTextTrack
            ) { _, format -> format.id == track.id }
        }
    }

    private fun <T : Any> applyExactTrack(
        mappedTrackInfo: MappedTrackInfo,
        parameters: DefaultTrackSelector.Parameters.Builder,
        rendererType: Int,
        trackExtractor: (TrackIndex, Format, Boolean) -> T?,
        filter: (Int, T) -> Boolean
    ) {
        // Every renderer of the requested type is handled on its own, and each either gets an
        // override or is disabled.
        val rendererCount = mappedTrackInfo.rendererCount
        for (rendererIndex in 0 until rendererCount) {
            if (mappedTrackInfo.getRendererType(rendererIndex) == rendererType) {
                // Only fully supported tracks are matched; the override uses the last group with a match
                val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                // Counts the supported tracks that extract to non-null across all groups of this
                // renderer and is passed to the filter as its first argument. For example, with
                // two supported tracks in group 0 and one in group 1, the filter sees 0, 1 and
                // then 2. The filters used here ignore it.
                var indexOfFirstProperGroup = 0
                var trackGroupFound: TrackGroup? = null
                var trackGroupIndices = arrayListOf<Int>()

                for (trackGroupIndex in 0 until trackGroups.length) {
                    val testTrackGroup = trackGroups[trackGroupIndex]
                    for (trackIndex in 0 until testTrackGroup.length) {
                        val trackFormat = testTrackGroup.getFormat(trackIndex)
                        val trackIndexInfo =
                            TrackIndex(trackGroupIndex, trackGroups.length, trackIndex, testTrackGroup.length)
                        if (mappedTrackInfo.getTrackSupport(rendererIndex, trackGroupIndex, trackIndex) == 4) {
                            val track = trackExtractor(trackIndexInfo, trackFormat, false)
                            // The counter moves only when extraction succeeds, because the
                            // short-circuit skips the filter for a null track.
                            if (track != null && filter(indexOfFirstProperGroup++, track)) {
                                // A match in a new group drops the indices collected in the
                                // earlier group, so an override always names tracks from a single
                                // group.
                                if (trackGroupFound != testTrackGroup) {
                                    trackGroupFound = testTrackGroup
                                    trackGroupIndices.clear()
                                }
                                trackGroupIndices.add(trackIndex)
                            }
                        }
                    }
                }

                if (trackGroupFound == null) {
                    // When no supported track matches, the renderer is disabled and plays nothing
                    // of this type, even when other tracks exist.
                    parameters.setRendererDisabled(rendererIndex, true)
                } else {
                    // Overrides of this type are cleared before the new one is added, so a former
                    // pinned track does not stay alongside it.
                    parameters
                        .setRendererDisabled(rendererIndex, false)
                        .clearOverridesOfType(rendererType)
                        .addOverride(TrackSelectionOverride(trackGroupFound, trackGroupIndices))
                }
            }
        }
    }
}
