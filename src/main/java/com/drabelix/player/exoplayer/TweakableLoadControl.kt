package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.upstream.Allocator
import com.google.android.exoplayer2.upstream.DefaultAllocator
import com.google.android.exoplayer2.util.Util
import com.drabelix.player.base.PerformanceTweaks
import com.drabelix.player.base.PreloadMode
import kotlin.math.min

/**
 * Load control whose ahead, back and restart buffer durations come from a replaceable performance
 * tweaks object.
 */
open class TweakableLoadControl(performanceTweaks: PerformanceTweaks) : BaseLoadControl {
    companion object {
        /**
         * Half a second of media is always loaded before any other limit is considered.
         */
        private const val MINIMUM_BUFFER_US = 500000L
    }

    override var performanceTweaks: PerformanceTweaks = performanceTweaks
    override var preloadMode: PreloadMode = PreloadMode.AUTO
    /**
     * Allocations are trimmed when released and come in 64 KiB segments.
     */
    private val allocator = DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE)
    /**
     * Starts at the audio-only size and is replaced with the summed per-track size once tracks are
     * selected.
     */
    private var maxBufferBytes = 13107200
    private var shouldPlay = false

    protected open fun computeTargetBufferSize(
        renderers: Array<out Renderer>,
        trackSelections: Array<out ExoTrackSelection>
    ): Int {
        var result = 0
        for (i in renderers.indices) {
            // Renderers and selections are matched by index, so both arrays must have the same
            // length.
            result += calculateTrackBufferSize(trackSelections[i], renderers[i].trackType)
        }
        return result
    }

    protected fun calculateTrackBufferSize(selection: ExoTrackSelection?, trackType: Int): Int {
        // A renderer with no selected track reserves no buffer.
        if (selection == null) return 0

        // Buffer sizes in bytes, multiples of the 64 KiB allocation segment
        return when (trackType) {
            C.TRACK_TYPE_VIDEO -> 131072000
            C.TRACK_TYPE_AUDIO -> 13107200
            // Equals the video and audio sizes plus about a megabyte more.
            C.TRACK_TYPE_DEFAULT -> 144310272
            C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA, C.TRACK_TYPE_CAMERA_MOTION -> 131072
            else -> 0
        }
    }

    /**
     * Releasing, stopping or emptying also frees the allocator; preparing keeps its memory and
     * only resets the limits.
     */
    protected open fun resetState(clearAllocator: Boolean) {
        shouldPlay = false
        maxBufferBytes = 13107200
        if (clearAllocator) {
            allocator.reset()
        }
    }

    /**
     * @return [milliseconds] truncated to a whole number and multiplied by 1000, or [C.TIME_UNSET] for NaN
     */
    protected fun millisecondsToUs(milliseconds: Double) = if (milliseconds.isNaN()) C.TIME_UNSET else milliseconds.toLong() * 1000

    override fun getAllocator(): Allocator = allocator

    override fun getBackBufferDurationUs() = millisecondsToUs(performanceTweaks.backwardBuffer)

    override fun onEmptied() = resetState(true)

    override fun onPlay() {
        shouldPlay = true
    }

    override fun onPrepared() = resetState(false)

    override fun onReleased() = resetState(true)

    override fun onStopped() = resetState(true)

    override fun onTracksSelected(
        renderers: Array<out Renderer>,
        trackGroups: TrackGroupArray,
        trackSelections: Array<out ExoTrackSelection>
    ) = computeTargetBufferSize(renderers, trackSelections).let {
        maxBufferBytes = it
        allocator.setTargetBufferSize(it)
    }

    override fun retainBackBufferFromKeyframe() = false

    override fun shouldContinueLoading(
        playbackPositionUs: Long,
        bufferedDurationUs: Long,
        playbackSpeed: Float
    ): Boolean {
        // Byte limit is checked against what the allocator currently holds, not against buffered
        // duration.
        val allocatorBufferOverMaxBufferLevel = allocator.totalBytesAllocated >= maxBufferBytes
        val aheadBufferDurationUs = millisecondsToUs(performanceTweaks.aheadBuffer)
        // At 2x speed a 30 second ahead buffer becomes 60 seconds of media, so play-out time stays
        // the same.
        val scaledAheadBufferDurationUs = if (playbackSpeed > 1) {
            // Quote from Util.getMediaDurationForPlayoutDuration:
            // "Returns the media duration corresponding to a playout duration at a given speed."
            // So we pass it our aheadBufferDurationUs and the current playbackSpeed in order to get
            // a value that also works at faster playback.
            Util.getMediaDurationForPlayoutDuration(aheadBufferDurationUs, playbackSpeed)
        } else {
            aheadBufferDurationUs
        }
        // Order matters: the minimum buffer wins over the byte limit, and the byte limit wins over
        // metadata-only preload.
        return if (bufferedDurationUs < MINIMUM_BUFFER_US) {
            // 1) Always keep loading until at least the minimum buffer is available.
            true
        } else if (allocatorBufferOverMaxBufferLevel) {
            // 2) The allocator buffers have grown to the targeted buffer sized, we shouldn't
            // download more data.
            false
        } else if (preloadMode == PreloadMode.METADATA && !shouldPlay) {
            // 3) Only metadata is to be preloaded and playback has not been requested yet.
            false
        } else {
            // A NaN ahead buffer gives the unset time value, which is negative, so loading stops
            // past the minimum buffer.
            bufferedDurationUs < scaledAheadBufferDurationUs
        }
    }

    override fun shouldStartPlayback(
        bufferedDurationUs: Long,
        playbackSpeed: Float,
        rebuffering: Boolean,
        targetLiveOffsetUs: Long,
    ): Boolean {
        val bufferFilledDurationUs = Util.getPlayoutDurationForMediaDuration(bufferedDurationUs, playbackSpeed)
        var preferredStartBufferThreshold = millisecondsToUs(performanceTweaks.restartBuffer)
        // For live streams the start threshold is capped at half the target live offset, e.g. 3
        // seconds for a 6 second offset.
        if (targetLiveOffsetUs != C.TIME_UNSET) {
            preferredStartBufferThreshold = min(preferredStartBufferThreshold, targetLiveOffsetUs / 2)
        }

        // A zero, negative or unset threshold starts playback at once; otherwise the buffer must
        // strictly exceed it.
        return 0 >= preferredStartBufferThreshold || preferredStartBufferThreshold < bufferFilledDurationUs
    }
}
