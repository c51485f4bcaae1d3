/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.analytics.video

import com.npaw.exoplayer.CommonExoPlayerAdapter

/**
 * One analytics view of a player; the stand-in reports nothing and only lets go of its player.
 */
class VideoAdapter(val playerAdapter: CommonExoPlayerAdapter?, val options: VideoOptions) {
    class Builder {
        private var playerAdapter: CommonExoPlayerAdapter? = null
        private var options = VideoOptions()

        fun setPlayerAdapter(playerAdapter: CommonExoPlayerAdapter?) = apply { this.playerAdapter = playerAdapter }

        fun setOptions(options: VideoOptions) = apply { this.options = options }

        fun build() = VideoAdapter(playerAdapter, options)
    }

    fun destroy() {
        playerAdapter?.release()
    }
}
