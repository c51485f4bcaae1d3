/*
 * Defines what a player and a server-side ad manager expect of each other. The player passes in
 * sources and metadata and reports playback events. The manager drives the player back through
 * Callback to play, pause, seek, open links and publish ad state.
 */
package com.drabelix.player.base.impl

import android.view.ViewGroup
import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata

interface ServerAdsManager {
    interface Callback {
        val advertisementProperty: AdvertisementProperty
        val adGroupView: ViewGroup?
        val state: PlayerState
        fun play()
        fun pause()
        fun seek(targetTime: Double, seekType: SeekType)
        fun openUrl(url: String)
    }

    suspend fun load(source: Source): Source
    fun unload()
    fun setMetadata(metadata: SourceMetadata)
    fun canLoad(source: Source): Boolean
    /**
     * Returns the position a requested seek should actually go to, which may differ from the
     * requested time.
     */
    fun adjustSeek(time: Double): Double
    fun reportSeek(from: Double, to: Double)
    fun reportTimeUpdate()
    fun reportTimedMetadata(type: String, value: String)
    fun reportPause()
    fun reportResume()
    fun reportEnded()
    fun skipAd()
    fun clickAd()
}
