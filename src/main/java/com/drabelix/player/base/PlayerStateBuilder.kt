/*
 * Holds an editable copy of a PlayerState. Every property is a var seeded from the given original,
 * so a caller can start from a snapshot, change only some fields, and pass the builder on as a
 * PlayerState, since it implements that interface. With a null original each field takes a fixed
 * default: false for flags, 0.0 or 0 for times and sizes, 1.0 for rate and volume, empty lists,
 * null for optional values, and named constants for ranges, states, restrictions, metrics and
 * casting.
 */
package com.drabelix.player.base

/**
 * Mutable builder of PlayerState.
 */
open class PlayerStateBuilder(original: PlayerState?) : PlayerState {
    /**
     * Nullable fields like this one have no fallback, so they are null both when there is no
     * original and when the original's value is null.
     */
    override var source: Source? = original?.source
    override var fullscreen: Boolean = original?.fullscreen ?: false
    /**
     * Rate and volume start at 1.0 rather than 0.0 when no original is given.
     */
    override var playbackRate: Double = original?.playbackRate ?: 1.0
    override var volume: Double = original?.volume ?: 1.0
    override var muted: Boolean = original?.muted ?: false
    override var paused: Boolean = original?.paused ?: false
    override var playing: Boolean = original?.playing ?: false
    override var live: Boolean = original?.live ?: false
    override var ended: Boolean = original?.ended ?: false
    override var seeking: Boolean = original?.seeking ?: false
    override var currentTime: Double = original?.currentTime ?: 0.0
    override var seekingTime: Double = original?.seekingTime ?: 0.0
    override var duration: Double = original?.duration ?: 0.0
    override var seekableRange: TimeRange = original?.seekableRange ?: TimeRange.NOTHING
    override var timeshiftRange: TimeRange = original?.timeshiftRange ?: TimeRange.NOTHING
    /**
     * The original's list reference is taken as it is, with no copy made here, so changing
     * buffered ranges means assigning a new list.
     */
    override var bufferedRanges: List<TimeRange> = original?.bufferedRanges ?: emptyList()
    override var utcTimestampOffset: Double? = original?.utcTimestampOffset
    override var ready: Boolean = original?.ready ?: false
    override var waiting: Boolean = original?.waiting ?: false
    override var buffering: Boolean = original?.buffering ?: false
    override var stalled: Boolean = original?.stalled ?: false
    override var readyState: ReadyState = original?.readyState ?: ReadyState.HAVE_NOTHING
    override var networkState: NetworkState = original?.networkState ?: NetworkState.NETWORK_EMPTY
    override var selectedVideoTrack: VideoTrack? = original?.selectedVideoTrack
    override var selectedAudioTrack: AudioTrack? = original?.selectedAudioTrack
    override var selectedTextTrack: TextTrack? = original?.selectedTextTrack
    override var videoTracks: List<VideoTrack> = original?.videoTracks ?: emptyList()
    override var audioTracks: List<AudioTrack> = original?.audioTracks ?: emptyList()
    override var textTracks: List<TextTrack> = original?.textTracks ?: emptyList()
    override var videoTrack: VideoTrack? = original?.videoTrack
    override var audioTrack: AudioTrack? = original?.audioTrack
    override var textTrack: TextTrack? = original?.textTrack
    /**
     * Restrictions fall back to each type's DEFAULT constant when there is no original.
     */
    override var trackRestrictions: TrackRestrictions = original?.trackRestrictions ?: TrackRestrictions.DEFAULT
    override var seekingRestrictions: SeekingRestrictions = original?.seekingRestrictions ?: SeekingRestrictions.DEFAULT
    override var videoWidth: Int = original?.videoWidth ?: 0
    override var videoHeight: Int = original?.videoHeight ?: 0
    override var timeline: List<TimelineEvent> = original?.timeline ?: emptyList()
    override var adBreaks: List<Double> = original?.adBreaks ?: emptyList()
    override var currentAdBreak: AdBreak? = original?.currentAdBreak
    override var currentAd: Ad? = original?.currentAd
    override var canSkipAd: Boolean = original?.canSkipAd ?: false
    override var error: PlayerException? = original?.error
    /**
     * Falls back to Metrics.EMPTY, so this field is never null.
     */
    override var metrics: Metrics = original?.metrics ?: Metrics.EMPTY
    override var castingType: CastingType = original?.castingType ?: CastingType.NONE
    override var castingName: String? = original?.castingName
}
