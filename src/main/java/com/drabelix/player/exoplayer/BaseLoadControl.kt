package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.LoadControl
import com.drabelix.player.base.PerformanceTweaks
import com.drabelix.player.base.PreloadMode

/**
 * Adds preload mode, performance tweaks and play or emptied events to ExoPlayer's LoadControl.
 */
interface BaseLoadControl : LoadControl {

	var preloadMode: PreloadMode

	var performanceTweaks: PerformanceTweaks

	fun onPlay()

	fun onEmptied()

	companion object {

		/**
		 * Builds a compatible instance of [BaseLoadControl] from another instance of [LoadControl].
		 *
		 * - If [original] already implements [BaseLoadControl], [original] is returned.
		 * - Otherwise, returns a new instance that delegates to [original].
		 */
		fun from(original: LoadControl): BaseLoadControl =
			if (original is BaseLoadControl) {
				// Returned as is, so any settings on it are kept rather than wrapped twice.
				original
			} else AdaptedLoadControl(original)

	}

}
