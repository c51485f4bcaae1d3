/*
 * Adapts an ExoPlayer instance for analytics by extending CommonExoPlayerAdapter, changing how
 * bitrate is reported and how player errors are handled. Format reads go through
 * TaskUtil.runSyncIn with the player's application looper. Errors go to the parent handler first
 * and then to handleExoPlayerError.
 */
package com.npaw.exoplayer

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.npaw.analytics.utils.Log.analytics
import com.npaw.analytics.video.player.exoplayer.handleExoPlayerError
import com.npaw.core.util.thread.TaskUtil
import com.npaw.shared.extensions.Log

open class ExoPlayerAdapter(
    context: Context?,
    player: ExoPlayer?
) : CommonExoPlayerAdapter(context, player) {

    // Video bitrate first, then audio bitrate for audio-only content, then the bandwidth estimate
    override fun getBitrate(): Long {
        // A null player yields a null format here, which falls through to the audio branch or the
        // bandwidth estimate.
        val videoFormat = TaskUtil.runSyncIn(player?.applicationLooper) { player?.videoFormat }
        if (videoFormat != null) {
            return videoFormat.bitrate.toLong()
        }

        if (isOnlyAudio) {
            val audioFormat = TaskUtil.runSyncIn(player?.applicationLooper) { player?.audioFormat }
            if (audioFormat != null) {
                return audioFormat.bitrate.toLong()
            }
        }
        return bitrateEstimate
    }

    override fun onPlayerError(error: PlaybackException) {
        super.onPlayerError(error)
        val errorCode = error.errorCode.toString()
        val errorMsg = error.errorCodeName
        handleExoPlayerError(this, error, errorCode, errorMsg)
        skipStateChangedIdle = true
        Log.analytics.debug("onPlayerError: $error")
    }
}
