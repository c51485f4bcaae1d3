/*
 * Captures a PlayerState at one moment by reading each of the original's properties once, at
 * construction, into a read-only property of its own. Later changes in the original player are not
 * reflected here, so the values can be read or compared later without shifting. The class is open,
 * so subclasses can add their own fields on top of the captured state.
 */
package com.drabelix.player.base

/**
 * Every getter of original runs during construction, in declaration order, and a getter that
 * throws aborts the whole snapshot.
 */
public open class PlayerStateSnapshot(original: PlayerState) : PlayerState {
    override val source: Source? = original.source
    override val fullscreen: Boolean = original.fullscreen
    override val playbackRate: Double = original.playbackRate
    override val volume: Double = original.volume
    override val muted: Boolean = original.muted
    override val paused: Boolean = original.paused
    override val playing: Boolean = original.playing
    override val live: Boolean = original.live
    override val ended: Boolean = original.ended
    override val seeking: Boolean = original.seeking
    override val currentTime: Double = original.currentTime
    override val seekingTime: Double = original.seekingTime
    override val duration: Double = original.duration
    override val seekableRange: TimeRange = original.seekableRange
    override val timeshiftRange: TimeRange = original.timeshiftRange
    /**
     * Only the list reference is stored and its elements are not copied, so if the original later
     * mutates that same list in place, the change shows here too.
     */
    override val bufferedRanges: List<TimeRange> = original.bufferedRanges
    override val utcTimestampOffset: Double? = original.utcTimestampOffset
    override val ready: Boolean = original.ready
    override val waiting: Boolean = original.waiting
    override val buffering: Boolean = original.buffering
    override val stalled: Boolean = original.stalled
    override val readyState: ReadyState = original.readyState
    override val networkState: NetworkState = original.networkState
    override val selectedVideoTrack: VideoTrack? = original.selectedVideoTrack
    override val selectedAudioTrack: AudioTrack? = original.selectedAudioTrack
    override val selectedTextTrack: TextTrack? = original.selectedTextTrack
    override val videoTracks: List<VideoTrack> = original.videoTracks
    override val audioTracks: List<AudioTrack> = original.audioTracks
    override val textTracks: List<TextTrack> = original.textTracks
    override val videoTrack: VideoTrack? = original.videoTrack
    override val audioTrack: AudioTrack? = original.audioTrack
    override val textTrack: TextTrack? = original.textTrack
    override val trackRestrictions: TrackRestrictions = original.trackRestrictions
    override val seekingRestrictions: SeekingRestrictions = original.seekingRestrictions
    override val videoWidth: Int = original.videoWidth
    override val videoHeight: Int = original.videoHeight
    /**
     * Like the other list and object properties, this keeps the reference returned at construction
     * time rather than a deep copy.
     */
    override val timeline: List<TimelineEvent> = original.timeline
    override val adBreaks: List<Double> = original.adBreaks
    override val currentAdBreak: AdBreak? = original.currentAdBreak
    override val currentAd: Ad? = original.currentAd
    override val canSkipAd: Boolean = original.canSkipAd
    override val error: PlayerException? = original.error
    override val metrics: Metrics = original.metrics
    override val castingType: CastingType = original.castingType
    override val castingName: String? = original.castingName
}
