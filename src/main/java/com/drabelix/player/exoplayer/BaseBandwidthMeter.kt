/*
 * A BandwidthMeter that also carries a settable AbrStrategy and an onLoad hook.
 */
package com.drabelix.player.exoplayer

import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.drabelix.player.base.AbrStrategy

interface BaseBandwidthMeter : BandwidthMeter {

	var abrStrategy: AbrStrategy

	fun onLoad()

}
