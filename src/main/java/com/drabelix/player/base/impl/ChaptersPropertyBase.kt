package com.drabelix.player.base.impl

import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.TimelineEvent

internal interface ChaptersPropertyBase {
    /**
     * Supplies the ad state and an optional UTC offset, null when none is known.
     */
    interface Callback {
        fun getAdvertisementProperty(): AdvertisementProperty
        fun getUtcTimestampOffset(): Double?
    }

    fun canLoad(source: Source): Boolean
    fun getTimeline(): List<TimelineEvent>
    fun reportTimeline()
    fun setMetadata(metadata: SourceMetadata)
    suspend fun load(source: Source)
    fun unload()
}
