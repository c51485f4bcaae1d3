/*
 * Stand-in for the NPAW (Youbora) analytics SDK, which no registry serves. NPAW is an analytics
 * service and is not rebuilt: this file keeps only the members the project calls.
 */
package com.npaw.analytics.video.player.exoplayer

import com.google.android.exoplayer2.PlaybackException
import com.npaw.exoplayer.CommonExoPlayerAdapter

/**
 * Reports a player error; the stand-in sends nothing.
 */
fun handleExoPlayerError(adapter: CommonExoPlayerAdapter, error: PlaybackException, code: String, message: String) {}
