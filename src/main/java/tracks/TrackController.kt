/*
 * Exposes a track selector for the player to use and, once setPlayer has been called, listens to
 * the player's tracks. Each non-empty tracks change becomes a PlayerTracksState, holding audio,
 * text and video TrackInfo lists plus the selected index in each, which goes to PlayerExo.
 * Selecting by id pins one track with an override of its type; setting a language drops that
 * type's override and sets a preference instead.
 */
package tracks

import android.content.Context
import com.calletro.kalturaplugin.api.PlayerTracksState
import com.calletro.kalturaplugin.api.TrackInfo
import com.calletro.quickbrickplayerplugin.playerexo.PlayerExo
import com.calletro.util.APLogger
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter

/**
 * Owns the player's track selector: reports the audio, text and video tracks to the player as a
 * PlayerTracksState and selects tracks by id or language. A track's id is "group:track", the
 * indexes of its group in the player's tracks and of the track in the group.
 */
class TrackController(
    private val playerExo: PlayerExo,
    context: Context,
    bandwidthMeter: DefaultBandwidthMeter
) : Player.Listener {
    // Adaptive selection reads the bitrate from the meter that the player's data sources feed.
    private val trackSelector = DefaultTrackSelector(context, ExoTrackSelection.Factory { definitions, _, periodId, timeline ->
        AdaptiveTrackSelection.Factory().createTrackSelections(definitions, bandwidthMeter, periodId, timeline)
    })
    /**
     * Null until setPlayer is called; until then onAttached reports nothing, and every selection
     * by id fails its lookup and only logs.
     */
    private var player: ExoPlayer? = null
    private var tracksState = PlayerTracksState(emptyList(), emptyList(), emptyList(), -1, -1, -1)
    private var awaitingInitialProperties = true

    fun getTrackSelector(): DefaultTrackSelector = trackSelector

    fun setPlayer(player: ExoPlayer) {
        this.player = player
        player.addListener(this)
    }

    /**
     * A newly attached view gets the current tracks; until tracks have been reported to it, the
     * controller is awaiting its initial properties.
     */
    fun onAttached() {
        awaitingInitialProperties = true
        player?.also { onTracksChanged(it.currentTracks) }
    }

    fun isAwaitingInitialProperties() = awaitingInitialProperties

    fun getTracksState() = tracksState

    override fun onTracksChanged(tracks: Tracks) {
        // Empty tracks leave the last state and the awaiting flag unchanged.
        if (tracks.isEmpty) return
        val audio = collect(tracks, C.TRACK_TYPE_AUDIO)
        val text = collect(tracks, C.TRACK_TYPE_TEXT)
        val video = collect(tracks, C.TRACK_TYPE_VIDEO)
        // Each index points into that type's list, not into the player's groups, and is -1 when
        // nothing of that type is selected. For example, audio group 0 with two tracks and audio
        // group 3 with one, with track 3:0 playing, give the ids 0:0, 0:1 and 3:0 and the index 2.
        tracksState = PlayerTracksState(
            audio.map { it.first }, text.map { it.first }, video.map { it.first },
            audio.indexOfFirst { it.second }, text.indexOfFirst { it.second }, video.indexOfFirst { it.second }
        )
        playerExo.onTracksChanged(tracksState)
        awaitingInitialProperties = false
    }

    /**
     * The group index counts the groups of every type, because select looks the id up in the
     * player's full group list.
     */
    private fun collect(tracks: Tracks, type: Int) = tracks.groups.withIndex()
        .filter { it.value.type == type }
        .flatMap { (groupIndex, group) ->
            (0 until group.length).map { trackIndex ->
                val format = group.getTrackFormat(trackIndex)
                TrackInfo("$groupIndex:$trackIndex", format.label, format.language, format.sampleMimeType) to
                        group.isTrackSelected(trackIndex)
            }
        }

    fun selectTextTrack(id: String) = select(C.TRACK_TYPE_TEXT, id)

    fun selectAudioTrack(id: String) = select(C.TRACK_TYPE_AUDIO, id)

    /**
     * A null id goes back to adaptive video selection.
     */
    fun selectVideoTrack(id: String?) {
        if (id == null) {
            setParameters { clearOverridesOfType(C.TRACK_TYPE_VIDEO) }
        } else {
            select(C.TRACK_TYPE_VIDEO, id)
        }
    }

    private fun select(type: Int, id: String) {
        // "1:2" parses to [1, 2]; "1:x" gives [1] and "1:2:3" gives three numbers, and both fail
        // the size check below.
        val indexes = id.split(":").mapNotNull { it.toIntOrNull() }
        val group = player?.currentTracks?.groups?.getOrNull(indexes.getOrElse(0) { -1 })
        val trackIndex = indexes.getOrElse(1) { -1 }
        // Groups are looked up in the current tracks, so an id taken from an earlier state may
        // name a different track or fail here.
        if (indexes.size != 2 || group == null || group.type != type || trackIndex !in 0 until group.length) {
            APLogger.warn(TAG, "No track of type $type with id $id")
            return
        }
        setParameters {
            // Replaces any override of this type. Enabling the type again lets a chosen text track
            // show even after subtitles were turned off.
            setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
            setTrackTypeDisabled(type, false)
        }
    }

    fun setAudioLanguage(language: String?) = setParameters {
        // An override wins over a language preference, so it is cleared first; a null language
        // removes the preference.
        clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        setPreferredAudioLanguage(language)
    }

    fun setTextLanguage(language: String?) = setParameters {
        clearOverridesOfType(C.TRACK_TYPE_TEXT)
        setPreferredTextLanguage(language)
    }

    fun setSubtitlesEnabled(enabled: Boolean) = setParameters {
        // Only the disabled flag changes; overrides and preferences stay, so enabling subtitles
        // again restores the earlier choice.
        setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !enabled)
    }

    /**
     * Turning automatic audio selection on drops a chosen audio track.
     */
    fun setAutoAudioTrackSelection(enabled: Boolean) {
        if (enabled) setParameters { clearOverridesOfType(C.TRACK_TYPE_AUDIO) }
    }

    private fun setParameters(change: DefaultTrackSelector.Parameters.Builder.() -> Unit) {
        // Copies the current parameters into a builder, applies change, and sets the result; the
        // selector selects tracks again when the parameters differ.
        trackSelector.setParameters(trackSelector.buildUponParameters().apply(change))
    }

    companion object {
        private const val TAG = "TrackController"
    }
}
