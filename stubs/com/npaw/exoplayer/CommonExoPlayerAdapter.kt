/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.exoplayer

import android.content.Context
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player

/**
 * The SDK's ExoPlayer adapter: it listens to the player while it is attached.
 */
open class CommonExoPlayerAdapter(val context: Context?, val player: ExoPlayer?) : Player.Listener {
    class FlagsState {
        var isJoined = false
    }

    val flagsState = FlagsState()
    var skipStateChangedIdle = false
    val isOnlyAudio: Boolean get() = player?.videoFormat == null && player?.audioFormat != null
    val bitrateEstimate: Long get() = 0

    init {
        player?.addListener(this)
    }

    open fun getBitrate(): Long = bitrateEstimate

    fun skipBufferDueToAudio() {}

    /**
     * Errors are dropped in this stub, while NPAW's adapter reports them.
     */
    override fun onPlayerError(error: PlaybackException) {}

    fun release() {
        player?.removeListener(this)
    }
}
