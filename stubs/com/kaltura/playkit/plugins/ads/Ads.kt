/*
 * Stand-in for the ad events of Kaltura's player SDK, an ad service that no registry serves: the
 * events that the IMA plug-in would post, the ad's description and the ad controller. No ads are
 * played, so no ad is ever shown.
 */
package com.kaltura.playkit.plugins.ads

import com.kaltura.playkit.PKError
import com.kaltura.playkit.PKEvent

open class AdEvent(private val type: Type? = null) : PKEvent {
    enum class Type : PKEvent.EventType {
        CONTENT_PAUSE_REQUESTED, SKIPPABLE_STATE_CHANGED, PLAY_HEAD_CHANGED, AD_BREAK_STARTED, AD_BREAK_ENDED,
        RESUMED, PAUSED, SKIPPED, ALL_ADS_COMPLETED, COMPLETED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, TAPPED
    }

    override fun eventType(): Any = type ?: javaClass

    class AdStartedEvent(val adInfo: AdInfo) : AdEvent()
    class AdLoadedEvent(val adInfo: AdInfo) : AdEvent()
    class AdContentResumeRequested : AdEvent()
    class AdPlaybackInfoUpdated(val width: Int, val height: Int, val bitrate: Int) : AdEvent()
    class AdRequestedEvent(val adTagUrl: String) : AdEvent()
    class AdClickedEvent(val clickThruUrl: String) : AdEvent()
    class Error(val error: PKError) : AdEvent()

    companion object {
        @JvmField val started = AdStartedEvent::class.java
        @JvmField val loaded = AdLoadedEvent::class.java
        @JvmField val contentResumeRequested = AdContentResumeRequested::class.java
        @JvmField val adPlaybackInfoUpdated = AdPlaybackInfoUpdated::class.java
        @JvmField val adRequested = AdRequestedEvent::class.java
        @JvmField val adClickedEvent = AdClickedEvent::class.java
        @JvmField val error = Error::class.java
        @JvmField val contentPauseRequested = Type.CONTENT_PAUSE_REQUESTED
        @JvmField val skippableStateChanged = Type.SKIPPABLE_STATE_CHANGED
        @JvmField val playHeadChanged = Type.PLAY_HEAD_CHANGED
        @JvmField val adBreakStarted = Type.AD_BREAK_STARTED
        @JvmField val adBreakEnded = Type.AD_BREAK_ENDED
        @JvmField val resumed = Type.RESUMED
        @JvmField val paused = Type.PAUSED
        @JvmField val skipped = Type.SKIPPED
        @JvmField val allAdsCompleted = Type.ALL_ADS_COMPLETED
        @JvmField val completed = Type.COMPLETED
        @JvmField val firstQuartile = Type.FIRST_QUARTILE
        @JvmField val midpoint = Type.MIDPOINT
        @JvmField val thirdQuartile = Type.THIRD_QUARTILE
        @JvmField val tapped = Type.TAPPED
    }
}

class AdInfo(
    val adId: String?, val adSystem: String?, val adContentType: String?, val creativeId: String?,
    val advertiserName: String?, val adDuration: Long, val podCount: Int, val podIndex: Int,
    val adPodTimeOffset: Long, val adIndexInPod: Int, val totalAdsInPod: Int
)

/** What the player tells of its ads: none is shown or playing, since the stand-in plays none. */
class AdController {
    val isAdDisplayed: Boolean get() = false

    fun isAdPlaying(): Boolean = false
}
