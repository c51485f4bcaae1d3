/*
 * Lists the playable audio, text or video tracks of an ExoPlayer by walking the track selector's
 * current renderer mapping and converting each format through TrackInfoExtractor. All three public
 * getters share one generic walk and differ only in renderer type, converter, optional disabled
 * entry and the format used to decide selection. Nothing is listed until the selector has mapped
 * track info.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.VideoTrack

class AdaptedTracksInfoExtractor(
	private val trackSelector: MappingTrackSelector,
	private val trackExtractor: TrackInfoExtractor
) : TracksInfoExtractor {

	private fun <T> extractTracks(
		player: ExoPlayer,
		rendererType: Int,
		extractor: (
			trackIndex: TrackIndex,
			format: Format,
			selected: Boolean
		) -> T?,
		generateDisabled: (tracks: List<T>) -> T?,
		selectedFormat: Format?
	): List<T> {
		// Without mapped track info there is nothing to walk, so an empty list is returned instead
		// of failing.
		val mappedTracks = trackSelector.currentMappedTrackInfo ?: return listOf()
		// A linked set keeps first-seen order and drops converted tracks that compare equal, so a
		// track repeated across groups appears once.
		val extracted = mutableSetOf<T>()
		val tracks = player.currentTracks
		for (rendererIndex in 0 until mappedTracks.rendererCount) {
			val rendererTracks = if (mappedTracks.getRendererType(rendererIndex) == rendererType) {
				mappedTracks.getTrackGroups(rendererIndex)
			} else continue
			for (groupIndex in 0 until rendererTracks.length) {
				val group = rendererTracks[groupIndex]
				// Finds the player's current group for this mapped group to read its selection
				// flags; it may be null, in which case no track counts as selected.
				val trackGroup = tracks.groups
					.firstOrNull { it.type == rendererType && it.mediaTrackGroup == group }
				for (trackIndex in 0 until group.length) {
					// Only formats the renderer reports as fully handled are listed.
					if (mappedTracks.getTrackSupport(rendererIndex, groupIndex, trackIndex) !=
						C.FORMAT_HANDLED
					) continue
					val extended = TrackIndex(
						groupIndex = groupIndex,
						groupCount = rendererTracks.length,
						trackIndex = trackIndex,
						trackCount = group.length
					).let { index ->
						val format = group.getFormat(trackIndex)
						// With a selectedFormat, a track is selected when its format id equals
						// that format's id; otherwise the group's own selection flag decides.
						extractor(
							index,
							format,
							if (selectedFormat != null) selectedFormat.id == format.id
							else trackGroup?.isTrackSelected(trackIndex) == true
						)
					} ?: continue
					extracted.add(extended)
				}
			}
		}
		val result = extracted.toMutableList()
		// A generated disabled entry is put at index 0; only text tracks pass a generator that can
		// return one.
		generateDisabled(result)?.let { result.add(0, it) }
		return result
	}

	override fun getAudioTracks(player: ExoPlayer) = extractTracks<AudioTrack>(
		player,
		C.TRACK_TYPE_AUDIO,
		{ trackIndex, format, isSelected ->
			trackExtractor.getAudioTrack(trackIndex, format, isSelected, player.videoFormat)
		},
		{ null },
		player.audioFormat
	)

	override fun getTextTracks(player: ExoPlayer) = extractTracks<TextTrack>(
		player,
		C.TRACK_TYPE_TEXT,
		trackExtractor::getTextTrack,
		trackExtractor::getDisabledText,
		null
	)

	override fun getVideoTracks(player: ExoPlayer) = extractTracks<VideoTrack>(
		player,
		C.TRACK_TYPE_VIDEO,
		{ trackIndex, format, isSelected ->
			trackExtractor.getVideoTrack(
				trackIndex,
				format,
				isSelected,
				player.videoSize
			)
		},
		{ null },
		player.videoFormat
	)

}
