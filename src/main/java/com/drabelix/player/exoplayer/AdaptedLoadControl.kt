/*
 * Wraps another LoadControl and passes most calls straight through to it. It alters loading only
 * when preloadMode is METADATA and playback has not been asked for. In that case buffering is
 * capped at METADATA_ONLY_DURATION, regardless of what the wrapped control decides. shouldPlay is
 * set by onPlay and cleared by onEmptied, so the cap applies again after the player is emptied.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.ExoTrackSelection
import com.google.android.exoplayer2.upstream.Allocator
import com.drabelix.player.base.PerformanceTweaks
import com.drabelix.player.base.PreloadMode

class AdaptedLoadControl(private val base: LoadControl) : BaseLoadControl {

    companion object {
        /**
         * Microseconds, like the buffered durations it is compared with, so 500000 is half a
         * second.
         */
        const val METADATA_ONLY_DURATION = 500000L
    }

    override var preloadMode: PreloadMode = PreloadMode.AUTO
    override var performanceTweaks: PerformanceTweaks = PerformanceTweaks.DEFAULT
    private var shouldPlay: Boolean = false

    override fun getAllocator(): Allocator = base.allocator
    override fun getBackBufferDurationUs() = base.backBufferDurationUs
    override fun retainBackBufferFromKeyframe() = base.retainBackBufferFromKeyframe()

    override fun onTracksSelected(renderers: Array<out Renderer>, trackGroups: TrackGroupArray, trackSelections: Array<out ExoTrackSelection>) {
        base.onTracksSelected(renderers, trackGroups, trackSelections)
    }

    override fun shouldContinueLoading(playbackPositionUs: Long, bufferedDurationUs: Long, playbackSpeed: Float): Boolean {
        val shouldContinue = base.shouldContinueLoading(playbackPositionUs, bufferedDurationUs, playbackSpeed)
        return if (shouldPlay || preloadMode != PreloadMode.METADATA) {
            shouldContinue
        } else {
            // Example: at 400000 buffered loading continues and playback may not start; from
            // 500000 loading stops and shouldStartPlayback turns true, so both use the same
            // threshold.
            bufferedDurationUs < METADATA_ONLY_DURATION
        }
    }

    override fun shouldStartPlayback(bufferedDurationUs: Long, playbackSpeed: Float, rebuffering: Boolean, targetLiveOffsetUs: Long): Boolean {
        val shouldStartPlayback = base.shouldStartPlayback(bufferedDurationUs, playbackSpeed, rebuffering, targetLiveOffsetUs)
        return if (shouldPlay || preloadMode != PreloadMode.METADATA) {
            shouldStartPlayback
        } else {
            bufferedDurationUs >= METADATA_ONLY_DURATION
        }
    }

    override fun onPrepared() = base.onPrepared()
    override fun onStopped() = base.onStopped()
    override fun onReleased() = base.onReleased()

    override fun onEmptied() {
        shouldPlay = false
    }

    override fun onPlay() {
        shouldPlay = true
    }

}
