/*
 * Helpers shared by the player plug-in: reading the configured user agent, filling bridge arrays
 * with tracks, and naming ExoPlayer's play-when-ready change reasons.
 */
package playerutils

import com.calletro.kalturaplugin.api.PlayerTracksState
import com.calletro.kalturaplugin.react.utility.Shared
import com.calletro.quickbrickplayerplugin.QuickBrickPlayerPlugin
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent.PlayWhenReadyChangeReason
import com.facebook.react.bridge.WritableArray
import com.google.android.exoplayer2.Player

object PlayerUtils {
    /**
     * The user agent that the player plug-in's configuration sets, if any.
     */
    fun playerAgent(): String? = QuickBrickPlayerPlugin.getPluginParams()?.get("user_agent")

    /**
     * Passes the tracks state and the three caller-owned arrays straight to Shared.collectTracks
     * and returns its result.
     */
    fun fillTrackArrays(tracksState: PlayerTracksState, audio: WritableArray, text: WritableArray, video: WritableArray) =
        Shared.collectTracks(tracksState, audio, text, video)

    /**
     * Turns an ExoPlayer reason code into the string value of the matching
     * PlayWhenReadyChangeReason; any code not listed here gives Unknown's value.
     */
    fun playWhenReadyReason(reason: Int): String = when (reason) {
        Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST -> PlayWhenReadyChangeReason.UserRequest
        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS -> PlayWhenReadyChangeReason.AudioFocusLoss
        Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> PlayWhenReadyChangeReason.AudioBecomingNoisy
        Player.PLAY_WHEN_READY_CHANGE_REASON_REMOTE -> PlayWhenReadyChangeReason.Remote
        Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM -> PlayWhenReadyChangeReason.EndOfMediaItem
        else -> PlayWhenReadyChangeReason.Unknown
    }.getValue()
}
