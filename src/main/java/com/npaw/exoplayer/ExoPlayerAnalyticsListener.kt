/*
 * Collects playback statistics from ExoPlayer analytics callbacks: accumulated bytes, the latest
 * bitrate estimate, input codecs and dropped frames. These are readable from outside but written
 * only here. A CommonExoPlayerAdapter may be attached with registerCommonExoplayerAdapter so that
 * audio-enabled events after join reach it. Unregistering detaches it, and reset restores the
 * statistics to their starting values.
 */
package com.npaw.exoplayer

import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation
import com.npaw.analytics.utils.Log.analytics
import com.npaw.shared.extensions.Log

open class ExoPlayerAnalyticsListener : AnalyticsListener {

    /**
     * Null until registered and after unregistering, in which case the safe calls in onEvents do
     * nothing.
     */
    private var exoPlayerAdapter: CommonExoPlayerAdapter? = null

    // Bandwidth
    var bitrateEstimate: Long = 0
        private set
    var totalBytesAccumulated: Long = 0
        private set

    // Codec
    var videoCodec: String? = null
        private set
    var audioCodec: String? = null
        private set

    var droppedFrames: Int = -1
        private set

    override fun onEvents(
        player: Player,
        events: AnalyticsListener.Events
    ) {
        // Once audio gets enabled after join, let the adapter decide whether to skip a pending buffer.
        if (events.contains(AnalyticsListener.EVENT_AUDIO_ENABLED) && exoPlayerAdapter?.flagsState?.isJoined == true) {
            Log.analytics.debug("onEvents: EVENT_AUDIO_ENABLED")
            exoPlayerAdapter?.skipBufferDueToAudio()
        }
    }

    override fun onBandwidthEstimate(
        eventTime: AnalyticsListener.EventTime,
        totalLoadTimeMs: Int,
        totalBytesLoaded: Long,
        bitrateEstimate: Long
    ) {
        // Sums across callbacks, so reports of 500 and 300 bytes give 800, while the estimate
        // below keeps only the latest value.
        totalBytesAccumulated += totalBytesLoaded
        this.bitrateEstimate = bitrateEstimate
    }

    override fun onVideoInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        // Format.codecs may be null, which clears the previously stored codec.
        videoCodec = format.codecs
    }

    override fun onAudioInputFormatChanged(
        eventTime: AnalyticsListener.EventTime,
        format: Format,
        decoderReuseEvaluation: DecoderReuseEvaluation?
    ) {
        audioCodec = format.codecs
    }

    override fun onDroppedVideoFrames(
        eventTime: AnalyticsListener.EventTime,
        droppedFrames: Int,
        elapsedMs: Long
    ) {
        this.droppedFrames += droppedFrames
    }

    fun registerCommonExoplayerAdapter(exoPlayerAdapter: CommonExoPlayerAdapter) {
        this.exoPlayerAdapter = exoPlayerAdapter
    }

    fun unregisterCommonExoplayerAdapter(){
        this.exoPlayerAdapter = null
    }

    /**
     * Leaves the registered adapter in place, so a reset listener keeps passing audio-enabled
     * events to it.
     */
    fun reset() {
        droppedFrames = -1
        totalBytesAccumulated = 0
        bitrateEstimate = 0
        videoCodec = null
        audioCodec = null
    }
}
