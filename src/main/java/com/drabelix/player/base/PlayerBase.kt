/*
 * Declares the full contract of a media player: loading a source, play, pause and seek controls,
 * audio, text and video track selection, ads, casting, timing and state queries, and event
 * listeners. Implementations supply everything except two defaults: seek with options falls back
 * to seek with a type, and init forwards to initializePlayer. Thumbnail lookup and initialization
 * are suspend functions, so they run inside a coroutine.
 */
package com.drabelix.player.base

import java.net.URISyntaxException
import java.util.Date

@Suppress("unused", "MemberVisibilityCanBePrivate")
interface PlayerBase {
	fun addEventListener(eventName: String, listener: EventListener)
	fun castToDevice(castingType: CastingType)
	fun clickAd()
	fun destroy()
	val adBreaks: List<Double>
	var aspectRatio: AspectRatio?
	var audioTrack: AudioTrack?
	val audioTracks: List<AudioTrack>
	var autoPlay: Boolean
	val bufferedRanges: List<TimeRange>
	val buffering: Boolean
	val canSkipAd: Boolean
	val castingName: String?
	val castingType: CastingType
	fun getContentTime(currentTime: Double): Double
	@Suppress("PropertyName")
	var continueInBackground: Boolean
	val currentAd: Ad?
	val currentAdBreak: AdBreak?
	val currentTime: Double
	val duration: Double
	val ended: Boolean
	val error: PlayerException?
	var fullscreen: Boolean
	val live: Boolean
	val metrics: Metrics
	var muted: Boolean
	val networkState: NetworkState
	val paused: Boolean
	var performanceTweaks: PerformanceTweaks
	var playbackRate: Double
	val playbackRates: List<Double>
	val playing: Boolean
	var preloadMode: PreloadMode
	val ready: Boolean
	val readyState: ReadyState
	@Suppress("PropertyName")
	var scaleType: ScaleType
	val seekableRange: TimeRange
	val seeking: Boolean
	var seekingRestrictions: SeekingRestrictions
	val seekingTime: Double
	val selectedAudioTrack: AudioTrack?
	val selectedTextTrack: TextTrack?
	val selectedVideoTrack: VideoTrack?
	var source: Source?
	val stalled: Boolean
	val state: PlayerState
	val supportedFormats: SupportedFormats
	var textTrack: TextTrack?
	val textTracks: List<TextTrack>
	val timeline: List<TimelineEvent>
	val timeshiftRange: TimeRange
	var trackRestrictions: TrackRestrictions
	fun getUTCTimestamp(currentTime: Double): Date?
	val utcTimestampOffset: Double?
	val videoHeight: Int
	var videoTrack: VideoTrack?
	val videoTracks: List<VideoTrack>
	val videoWidth: Int
	var volume: Double
	val waiting: Boolean
    var startPosition: Double
    var startPositionType: SeekType
    fun load()
	fun pause()
	fun play()
	fun removeEventListener(eventName: String, listener: EventListener)
	fun seek(seekTarget: Double)
	fun seek(seekTarget: Double, type: SeekType)
	/**
	 * The options are dropped here, so an implementation that does not override this behaves
	 * exactly like seek(seekTarget, type).
	 */
	fun seek(seekTarget: Double, type: SeekType, options: SeekOptions) = seek(seekTarget, type)
	fun seek(seekTarget: Date)
	fun setMetadata(metadata: SourceMetadata)
	fun skipAd()
	fun stop()
	fun stopCasting()
	fun unload()
	@Throws(URISyntaxException::class)
	suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?>?

    suspend fun initializePlayer()
	/**
	 * init is only a deprecated alias that calls initializePlayer.
	 */
	@Suppress("unused")
    @Deprecated(message = "Use full initializePlayer", replaceWith = ReplaceWith("initializePlayer"))
	suspend fun init() = initializePlayer()
}
