/*
 * Contract for a chapter loader: canLoad screens a source, the suspending load and unload manage
 * it, and Callback gives access to the advertisement property and an optional UTC offset.
 */
package com.drabelix.player.base.impl

import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.TimelineEvent

interface ChaptersPropertyBase {
    interface Callback {
        val advertisementProperty: AdvertisementProperty
        val utcTimestampOffset: Double?
    }

    fun canLoad(source: Source): Boolean
    val timeline: List<TimelineEvent>
    fun reportTimeline()
    fun setMetadata(metadata: SourceMetadata)
    suspend fun load(source: Source)
    fun unload()
}
