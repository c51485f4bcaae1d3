package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.TrackRestrictions
import com.drabelix.player.base.VideoTrack

/**
 * The override properties hold the track the user picked for each type; null means no override.
 */
abstract class BaseTrackSelector : TrackSelector() {

	open var trackRestrictions: TrackRestrictions = TrackRestrictions.DEFAULT

	open var audioOverride: AudioTrack? = null

	open var textOverride: TextTrack? = null

	open var videoOverride: VideoTrack? = null

	companion object {

		/**
		 * Builds a compatible instance of [BaseTrackSelector] from another instance of
		 * [TrackSelector].
		 *
		 * - If [original] already implements [BaseTrackSelector], [original] is returned.
		 * - If [original] is an instance of [DefaultTrackSelector], a new instance of
		 *   [AdaptedTrackSelector] is returned.
		 * - Otherwise, returns a new, fixed, instance which delegates to [original] without any
		 *   adjustments.
		 */
		fun from(original: TrackSelector, trackExtractor: TrackInfoExtractor): BaseTrackSelector =
			if (original is BaseTrackSelector) {
				// Returned unchanged, so calling from twice never stacks wrappers.
				original
			} else if (original is DefaultTrackSelector) {
				// Only DefaultTrackSelector gets the restriction and override support;
				// trackExtractor is used just in this case.
				AdaptedTrackSelector(original, trackExtractor)
			} else FixedTrackSelector(original)

	}

}
