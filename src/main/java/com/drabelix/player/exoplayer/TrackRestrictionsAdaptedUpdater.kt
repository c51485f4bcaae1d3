/*
 * Turns track restriction settings into changes on a DefaultTrackSelector parameters builder, one
 * renderer type at a time. The video, audio and text variants first go through applyAutomaticTrack
 * to re-enable renderers and clear overrides. They then copy that type's limits or preferences
 * from TrackRestrictions. The caller owns the builder and must build it and apply it to the
 * selector. With a null MappedTrackInfo no renderer is changed, but the restriction setters still
 * run.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.drabelix.player.base.TrackRestrictions

object TrackRestrictionsAdaptedUpdater {

    /*
     The "Automatic" route enables the renderers of the given type again and clears all overrides
     of that type. The "Disable track" route sets the disabled flag on every renderer of the given
     type.
     */

    fun applyAutomaticTrack(
        mappedTrackInfo: MappedTrackInfo?,
        parameters: DefaultTrackSelector.Parameters.Builder,
        rendererType: Int
    ) {
        // With null mapping info no renderer is enabled and no override is cleared.
        mappedTrackInfo?.also {
            for (index in 0 until it.rendererCount) {
                // Overrides are cleared only when at least one renderer has this type; clearing
                // again for further matching renderers changes nothing more.
                if (it.getRendererType(index) == rendererType) {
                    // enable the renderer
                    parameters.setRendererDisabled(index, false)
                    // clear all overrides of that type
                    parameters.clearOverridesOfType(rendererType)
                }
            }
        }
    }

    fun applyAutomaticImage(
        mappedTrackInfo: MappedTrackInfo?,
        parameters: DefaultTrackSelector.Parameters.Builder
    ) = applyAutomaticTrack(
        mappedTrackInfo,
        parameters,
        C.TRACK_TYPE_IMAGE
    )

    fun applyAutomaticVideo(
        mappedTrackInfo: MappedTrackInfo?,
        parameters: DefaultTrackSelector.Parameters.Builder,
        restrictions: TrackRestrictions
    ) {
        applyAutomaticTrack(mappedTrackInfo, parameters, C.TRACK_TYPE_VIDEO)
        // Restriction values are passed through as given, with no range check here.
        parameters.setMinVideoBitrate(restrictions.minBitrate)
        parameters.setMaxVideoBitrate(restrictions.maxBitrate)
        parameters.setMinVideoSize(restrictions.minWidth, restrictions.minHeight)
        parameters.setMaxVideoSize(restrictions.maxWidth, restrictions.maxHeight)
        parameters.setMinVideoFrameRate(restrictions.minFrameRate)
        parameters.setMaxVideoFrameRate(restrictions.maxFrameRate)
    }

    fun applyAutomaticAudio(
        mappedTrackInfo: MappedTrackInfo?,
        parameters: DefaultTrackSelector.Parameters.Builder,
        restrictions: TrackRestrictions
    ) {
        applyAutomaticTrack(mappedTrackInfo, parameters, C.TRACK_TYPE_AUDIO)
        parameters.setMaxAudioChannelCount(restrictions.maxChannels)
        // The preferred language guides automatic selection only while no override is in place.
        parameters.setPreferredAudioLanguage(restrictions.audioLanguage)
    }

    fun applyAutomaticText(
        mappedTrackInfo: MappedTrackInfo?,
        parameters: DefaultTrackSelector.Parameters.Builder,
        restrictions: TrackRestrictions
    ) {
        applyAutomaticTrack(mappedTrackInfo, parameters, C.TRACK_TYPE_TEXT)
        parameters.setPreferredTextLanguage(restrictions.textLanguage)
        // When enabled, text tracks with an undetermined language may be picked if none matches
        // the preferred language.
        parameters.setSelectUndeterminedTextLanguage(restrictions.enableCaptions)
    }

    fun applyDisableTrack(
        mappedTrackInfo: MappedTrackInfo?,
        parameters: DefaultTrackSelector.Parameters.Builder,
        rendererType: Int
    ) {
        mappedTrackInfo?.also {
            for (index in 0 until it.rendererCount) {
                if(it.getRendererType(index) == rendererType) {
                    // Overrides are left in place; a later automatic call clears them when it
                    // re-enables the renderer.
                    parameters.setRendererDisabled(index, true)
                }
            }
        }
    }

}
