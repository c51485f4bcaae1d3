/*
 * Declares the package-wide engine name and logger, and the interface listing the ExoPlayer parts
 * a player is assembled from, on top of SharedComponents. engineName tags errors such as the
 * generic download failure raised by OfflineServiceManager.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.LivePlaybackSpeedControl
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.drabelix.player.base.LogSource
import com.drabelix.player.base.Source

internal val engineName = "exoplayer"

internal val logger = LogSource("com.drabelix.player.exoplayer", "0.6.0-alpha.23")

/**
 * Extends SharedComponents with playback-only parts such as track selection, load control, live
 * speed control and analytics. The two hooks let implementations set seek behaviour per source and
 * adjust the ExoPlayer builder.
 */
interface PlayerComponents : SharedComponents {
    val trackSelector: TrackSelector
    val trackExtractor: TrackInfoExtractor
    val tracksExtractor: TracksInfoExtractor
    val loadControl: LoadControl
    val livePlaybackSpeedControl: LivePlaybackSpeedControl
    val analyticsCollector: AnalyticsCollector
    val eventLogger: AnalyticsListener

    /**
     * create ExoPlayer seek parameters for the given source
     */
    fun getSeekParameters(source: Source?): SeekParameters

    // adjusts the ExoPlayer builder before the player is built
    fun adjust(builder: ExoPlayer.Builder)
}
