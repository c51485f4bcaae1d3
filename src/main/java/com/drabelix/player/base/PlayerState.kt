package com.drabelix.player.base

/**
 * Player state
 *
 * Contains all the state of the player
 */
interface PlayerState {
    /**
     * Active source (null if none)
     */
    val source: Source?
    /**
     * Ready state of the player, an indication of how ready we are to play content
     */
    val readyState: ReadyState
    /**
     * Extra information about the stream
     */
    val metrics: Metrics
    /**
     * Current player error, if any
     */
    val error: PlayerException?
    /**
     * Duration of the media
     */
    val duration: Double
    /**
     * Current player time
     */
    val currentTime: Double
    /**
     * Current timestamp offset, used to calculate the UTC timestamp of a moment in the stream
     */
    val utcTimestampOffset: Double?
    /**
     * Whether the media is playing live or not
     */
    val live: Boolean
    /**
     * List of media events
     */
    val timeline: List<TimelineEvent>
    /**
     * List of buffered time ranges
     */
    val bufferedRanges: List<TimeRange>
    /**
     * Start and end of the seeking buffer
     */
    val seekableRange: TimeRange
    /**
     * Start and end of the timeshift buffer
     *
     * For VoD sources see [seekableRange]
     */
    val timeshiftRange: TimeRange
    /**
     * Whether we're currently seeking or not
     */
    val seeking: Boolean
    /**
     * Time we're currently seeking to
     */
    val seekingTime: Double
    /**
     * Some sources restrict how you can seek in a stream. This set of restrictions details what you
     * can and can not do
     */
    val seekingRestrictions: SeekingRestrictions
    /**
     * Whether the current player is casting
     */
    val castingType: CastingType
    /**
     * Name of the target of this cast; like the user's device name
     */
    val castingName: String?
    /**
     * Is the player waiting for additional data, such as seeking or initial reception
     */
    val waiting: Boolean
    /**
     * Is the player playing, as in progressing from the [currentTime]
     */
    val playing: Boolean
    /**
     * Is the player paused
     */
    val paused: Boolean
    /**
     * Playback rate, 1.0 is normal speed
     */
    val playbackRate: Double
    /**
     * Volume
     */
    val volume: Double
    /**
     * Is the player muted
     */
    val muted: Boolean
    /**
     * Is the player considered ready
     */
    val ready: Boolean
    /**
     * Did the player finish playing the content completely
     */
    val ended: Boolean
    /**
     * Is the stream currently stalled
     */
    val stalled: Boolean
    /**
     * Is the player buffering
     */
    val buffering: Boolean
    /**
     * Network state
     */
    val networkState: NetworkState
    /**
     * Width of the current video track
     */
    val videoWidth: Int
    /**
     * Height of the current video track
     */
    val videoHeight: Int
    /**
     * Whether the player is in full screen mode or not
     */
    val fullscreen: Boolean

    // Ads
    /** Current ad break, if any */
    val currentAdBreak: AdBreak?
    /** Ad breaks in the source. */
    val adBreaks: List<Double>
    /** Current ad, if any */
    val currentAd: Ad?
    /**
     * Whether the current ad can be skipped. Only relevant when [currentAd] is not null.
     */
    val canSkipAd: Boolean


    // Tracks
    val audioTrack: AudioTrack?
    val audioTracks: List<AudioTrack>
    /**
     * This may differ from audioTrack, for example while a requested switch has not yet taken
     * effect. Code that needs the track actually playing should read audioTrack.
     */
    val selectedAudioTrack: AudioTrack?
    val textTrack: TextTrack?
    val textTracks: List<TextTrack>
    /**
     * This is kept distinct from textTrack in the same way as for audio. Null means no selection,
     * which is not necessarily the same as no tracks.
     */
    val selectedTextTrack: TextTrack?
    val videoTrack: VideoTrack?
    val videoTracks: List<VideoTrack>
    /**
     * This is separate from videoTrack because adaptive playback may play a track other than the
     * selected one. Treating the two as equal can misreport quality.
     */
    val selectedVideoTrack: VideoTrack?
    val trackRestrictions: TrackRestrictions
}
