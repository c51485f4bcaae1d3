/*
 * Adapts an ExoPlayer instance to the PlayerBase API. Commands such as load, play, seek and unload
 * drive ExoPlayer, the load control and the track selector. ExoPlayer, bandwidth-meter and
 * client-ads-loader callbacks arrive in ComponentListener, which turns them into updates of small
 * property objects covering ready, network, seeking, timing, tracks, ads and metrics. Each of
 * these objects feeds the shared ConsistentStateBuilder, whose buildState callback copies their
 * values into the PlayerState snapshot that the public getters read. Callbacks bracket each group
 * of property updates between stateBuilder.suspend() and resume(). Seeks requested before the
 * media can be seeked are stored and replayed later, and each load runs as a coroutine parented to
 * cancellationToken.
 */
package com.drabelix.player.exoplayer

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.LivePlaybackSpeedControl
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.emsg.EventMessage
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.drabelix.player.base.Ad
import com.drabelix.player.base.AdBreak
import com.drabelix.player.base.AdBreaksRescheduledEvent
import com.drabelix.player.base.AspectRatio
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.CastingType
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.Metrics
import com.drabelix.player.base.NetworkState
import com.drabelix.player.base.PauseEvent
import com.drabelix.player.base.PerformanceTweaks
import com.drabelix.player.base.PlayEvent
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerException
import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.PlayerStateBuilder
import com.drabelix.player.base.PreloadMode
import com.drabelix.player.base.RateChangeEvent
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.ResizeEvent
import com.drabelix.player.base.ScaleType
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.SeekingRestrictions
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceAds
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.SourceTimelineEventType
import com.drabelix.player.base.SupportedFormats
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.Thumbnail
import com.drabelix.player.base.TimeRange
import com.drabelix.player.base.TimeUpdateEvent
import com.drabelix.player.base.TimelineEvent
import com.drabelix.player.base.TrackRestrictions
import com.drabelix.player.base.VideoTrack
import com.drabelix.player.base.VolumeChangeEvent
import com.drabelix.player.base.applySeekRestriction
import com.drabelix.player.base.isEquivalentTo
import com.drabelix.player.base.mergeTimelines
import com.drabelix.player.base.impl.AdvertisementProperty
import com.drabelix.player.base.impl.AdvertisementProperty.AdBreakInfo
import com.drabelix.player.base.impl.AudioTracksProperty
import com.drabelix.player.base.impl.BufferedProperty
import com.drabelix.player.base.impl.ChangingProperty
import com.drabelix.player.base.impl.ChaptersPropertyBase
import com.drabelix.player.base.impl.ConsistentStateBuilder
import com.drabelix.player.base.impl.ErrorProperty
import com.drabelix.player.base.impl.MetricsProperty
import com.drabelix.player.base.impl.NetworkStateProperty
import com.drabelix.player.base.impl.PosterPresenter
import com.drabelix.player.base.impl.ReadyStateProperty
import com.drabelix.player.base.impl.SeekingProperty
import com.drabelix.player.base.impl.ServerAdsManager
import com.drabelix.player.base.impl.TextTracksProperty
import com.drabelix.player.base.impl.ThumbnailPropertyBase
import com.drabelix.player.base.impl.ThumbnailPropertyEmpty
import com.drabelix.player.base.impl.TimingProperties
import com.drabelix.player.base.impl.VideoTracksProperty
import com.drabelix.player.base.impl.applySeekableRange
import java.net.URI
import java.net.URISyntaxException
import java.util.Date
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * ExoPlayer based implementation of [PlayerBase].
 */
class PlayerExoPlayer(
    /**
     * Main configurations for the advanced settings of ExoPlayer modules.
     */
    val components: PlayerComponents,
    /**
     * Shared instance of the [OfflineServiceManager].
     */
    offlineService: OfflineServiceManager,
) : PlayerBase {

    /**
     * Current client side ads loader.
     */
    private var activeAdsLoader: BaseClientAdsLoader? = null

    /**
     * True while playback has not been requested and the preload mode is anything other than AUTO.
     * While it holds, detectReadyState caps a READY or ENDED player at HAVE_METADATA. loadAsync
     * sets it from the preload mode, and both play() and an autoplay load clear it.
     */
    private var limitToMetadata: Boolean = false

    /**
     * Decides two things: whether live latency is written to the metrics, and whether falling
     * behind the live window makes onPlayerError jump back to the live edge. It is set from the
     * source's lowLatency flag on load. Each seek sets it again from whether the target lies at
     * the live edge.
     */
    private var lowLatencyActive: Boolean = false

    /**
     * Seek request stored while the player cannot seek yet; loadAsync seeds it with the start
     * position. maybeProcessPendingSeek only acts when both target and type are non-null, and it
     * clears both.
     */
    private var pendingSeekTarget: Double? = null
    private var pendingSeekType: SeekType? = null
    /**
     * Set when a seek discontinuity arrives before ExoPlayer is READY. In that case the seek is
     * finished by onPlaybackStateChanged on the next READY state instead of by
     * onPositionDiscontinuity.
     */
    private var pendingSeekProcessed: Boolean = false

    /**
     * Current property for thumbnail dynamic values, based on the manifest.
     */
    private var thumbnailPropertyDynamic: ThumbnailPropertyBase? = null

    /**
     * Current property for thumbnail fixed values, built from the loaded source.
     */
    private var thumbnailPropertyFixed: ThumbnailPropertyBase? = null

    /**
     * Provides the view group used by the ads UI.
     */
    var adViewProvider: AdViewProvider? = null
        set(value) {
            field = value
        }

    override var aspectRatio: AspectRatio? = null

    /**
     * See [PlayerBase.autoPlay].
     */
    override var autoPlay: Boolean = false

    /**
     * See [PlayerBase.continueInBackground].
     */
    override var continueInBackground: Boolean = false

    /**
     * Source currently loaded for playback, as adjusted by the server ads manager.
     * This may be different from [source].
     */
    internal var loadedSource: Source? = null

    /**
     * Set by a view that paused this player when its host went to the background.
     */
    var pausedByBackground = false

    override var performanceTweaks: PerformanceTweaks = components.performanceTweaks
        set(value) {
            if (field == value) {
                return
            }
            field = value
            // The load control and the media source creator each receive the new tweaks, so they
            // stay in step with this property; the initial value comes from the components.
            loadControl.performanceTweaks = value
            mediaSourceCreator.performanceTweaks = value
        }

    /**
     * Applied to every seek that does not suppress restrictions, and to the seekable range
     * reported in the state. Its startupAdvertisements flag decides whether the start-position
     * seek may bypass the restrictions (see maybeProcessPendingSeek).
     */
    override var seekingRestrictions: SeekingRestrictions = SeekingRestrictions.DEFAULT

    /**
     * The optional view for the video poster. It is used together with the [posterPresenter]
     * to manage show and hide actions for this element.
     */
    var posterSurface: ImageView? = null
        set(value) {
            // The layout listener moves from the old view to the new one. onLayoutChange still
            // checks by identity that the view is the current poster surface.
            field?.removeOnLayoutChangeListener(componentListener)
            field = value
            field?.addOnLayoutChangeListener(componentListener)
        }

    /**
     * Last URL handled by setImageUrl; a repeated call with the same URL returns early without
     * reloading the image.
     */
    private var posterUrl: URI? = null

    /**
     * See [PlayerBase.source].
     */
    override var source: Source? = null

    /**
     * See [PlayerBase.startPosition].
     */
    override var startPosition: Double = 0.0

    /**
     * See [PlayerBase.startPositionType].
     */
    override var startPositionType: SeekType = SeekType.TIMESHIFT

    /**
     * Custom surface to draw the video frame. It is shown only while video tracks are present.
     */
    var videoSurface: SurfaceView? = null
        set(value) {
            if (field == value) {
                return
            }

            field = value
            // Visibility is set from the current tracks before the surface is attached, so a
            // surface assigned during audio-only playback starts out invisible.
            updateVideoSurfacePixels(value, exoPlayer.currentTracks)
            exoPlayer.setVideoSurfaceView(value)
        }

    /**
     * The internal implementation for listeners which interact with the component's events.
     */
    private val componentListener = ComponentListener()

    /**
     * The internal implementation for additional callback methods defined by component classes.
     */
    private val componentCallback = ComponentCallback()

    /**
     * Reusable holder for timeline windows.
     */
    private val timelineWindow = Timeline.Window()

    /**
     * Reusable holder for timeline periods.
     */
    private val timelinePeriod = Timeline.Period()

    /**
     * The internal implementation of the [ConsistentStateBuilder] for the player, which
     * aggregates common event reporting features.
     */
    private val stateBuilder = ConsistentStateBuilder { previous ->
        PlayerStateBuilder(previous).apply { buildState(this) }
    }

    /**
     * Extracts common errors from the state of the player.
     */
    private val errorProperty = ErrorProperty(stateBuilder)

    /**
     * Extracts common conditions for a stalled playback, from the state of the player.
     */
    private val networkStateProperty = NetworkStateProperty(
        stateBuilder,
        components.timeProvider
    )

    /**
     * Extracts common ready state changes from the state of the player.
     */
    private val readyStateProperty = ReadyStateProperty(stateBuilder)

    /**
     * Extracts the intended seeking behavior of the player.
     */
    private val seekingProperty = SeekingProperty(stateBuilder)

    /**
     * Extracts the most relevant properties related to time from the state of the player.
     */
    private val timingProperties =
        TimingProperties(componentListener, components.timeProvider)

    /**
     * Extracts all video tracks based on the format of the current media.
     */
    private val videoTracksProperty = VideoTracksProperty(stateBuilder)

    /**
     * Extracts all audio tracks based on the format of the current media.
     */
    private val audioTracksProperty = AudioTracksProperty(stateBuilder)

    /**
     * Extracts all text tracks based on the format of the current media.
     */
    private val textTracksProperty = TextTracksProperty(stateBuilder)

    /**
     * Extracts all volume modifications.
     */
    private val volumeProperty = ChangingProperty(
        stateBuilder,
        1.0
    ) { VolumeChangeEvent() }

    /**
     * Extracts changes to muted.
     */
    private val mutedProperty = ChangingProperty(
        stateBuilder,
        false
    ) { VolumeChangeEvent() }

    /**
     * Extracts all playback rate modifications.
     */
    private val playbackRateProperty = ChangingProperty(
        stateBuilder,
        1.0
    ) { RateChangeEvent() }

    /**
     * The getter returns the reported rate. The setter also gives timingProperties the new rate at
     * the current position. onPlaybackParametersChanged later overwrites the reported rate with
     * the speed ExoPlayer actually applied.
     */
    @Suppress("LeakingThis")
    override var playbackRate: Double
        get() = playbackRateProperty.value
        set(value) {
            // Both the reported rate and ExoPlayer's speed change.
            playbackRateProperty.value = value
            // Update the speed in the state
            timingProperties.onPlaying(value, exoPlayer.currentPosition)
            // Apply the requested playback speed
            exoPlayer.playbackParameters = PlaybackParameters(
                value.toFloat()
            )
        }

    /**
     * Extracts all changes in the buffered media.
     */
    private val bufferedProperty = BufferedProperty()

    /**
     * Tracks the ad breaks and the current ad.
     */
    private val advertisementProperty = AdvertisementProperty(stateBuilder)

    /**
     * List of [AdBreakInfo], cleared on load and unload.
     */
    private val advertisementInfos = ArrayList<AdBreakInfo>()

    /**
     * Extracts chapters description and manage its UI.
     */
    private val chaptersProperty = components.chaptersProvider.createChaptersProperty(componentCallback)

    /**
     * Optional manager for server side ads, based on the current media metadata.
     */
    private val advertisementsManager = components.serverAdsManagerProvider.createServerAds(componentCallback)

    /**
     * Holds all current time oriented values for the metrics report.
     */
    private val metricsProperty = MetricsProperty(components.timeProvider, logger)

    /**
     * See [PlayerBase.playbackRates].
     */
    override val playbackRates: List<Double> = listOf(0.25, 0.5, 1.0, 2.0, 4.0)

    /**
     * Parent job of the load coroutine and of offline poster jobs. load() and unload() cancel it
     * and install a fresh Job, so earlier work stops. destroy() cancels it without replacing it.
     */
    private var cancellationToken: CompletableJob = Job()

    override var fullscreen: Boolean = true
        set(value) {
            if (field == value) {
                return
            }

            field = value
            // The ResizeEvent is posted to the handler, so listeners get it on the player's looper
            // after this setter returns. scaleType, by contrast, reports its ResizeEvent
            // synchronously.
            handler.post { stateBuilder.onEvent(ResizeEvent()) }
        }

    /**
     * See [PlayerBase.scaleType].
     */
    override var scaleType: ScaleType = ScaleType.FIT
        set(value) {
            if (field == value) {
                return
            }

            field = value
            stateBuilder.onEvent(ResizeEvent())
        }

    /**
     * Handler running on the player's looper.
     */
    val handler = Handler(components.looper)

    /**
     * Creates the media sources for the loaded sources.
     */
    val mediaSourceCreator =
        MediaSourceCreator(
            this,
            stateBuilder,
            componentListener,
            components.dataSourceFactory,
            components.mainSourceProvider,
            components.drmProvider,
            components.clientAdsLoaderProvider,
            components.serverAdsLoaderProvider,
            offlineService,
            performanceTweaks
        )

    /**
     * Wraps the configured speed control. ExoPlayer still uses every speed the control computes,
     * while at most one value per 100 ms is posted back and reported as the playback rate.
     */
    val livePlaybackSpeedControl: LivePlaybackSpeedControl =
        ProxyLivePlaybackSpeedControl(handler, components.livePlaybackSpeedControl, componentListener)

    /**
     * Load control of the player.
     */
    val loadControl = BaseLoadControl.from(components.loadControl)

    /**
     * See [PlayerBase.preloadMode].
     */
    override var preloadMode: PreloadMode
        get() = loadControl.preloadMode
        set(value) {
            // Only the load control stores the mode. loadAsync reads it to set limitToMetadata and
            // to decide whether to prepare media, so a change takes full effect on the next load.
            loadControl.preloadMode = value
        }

    /**
     * Track selector of the player.
     */
    val trackSelector: BaseTrackSelector = BaseTrackSelector.from(
        components.trackSelector,
        components.trackExtractor
    )

    /**
     * Extracts the video, audio and text tracks from the player.
     */
    private val tracksExtractor = components.tracksExtractor

    /**
     * Bandwidth meter of the player.
     */
    val bandwidthMeter =
        components.bandwidthMeter.apply {
            // Bandwidth samples reach componentListener.onBandwidthSample on the player's handler;
            // destroy() removes this listener.
            addEventListener(handler, componentListener)
        }

    /**
     * Analytics listener logging the player events.
     */
    val eventLogger: AnalyticsListener = components.eventLogger

    /**
     * The underlying ExoPlayer instance.
     */
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(
        components.context,
        components.renderersFactory,
        mediaSourceCreator,
        trackSelector,
        loadControl,
        bandwidthMeter,
        components.analyticsCollector
    ).setLivePlaybackSpeedControl(livePlaybackSpeedControl).also(components::adjust).build().also {
        // componentListener receives both Player.Listener and AnalyticsListener callbacks, and
        // components.adjust receives the builder before build(). destroy() removes the
        // Player.Listener registration and the eventLogger.
        it.addListener(componentListener)
        it.addAnalyticsListener(componentListener)
        it.addAnalyticsListener(eventLogger)
    }

    /**
     * Tracks [BaseClientAdsLoader] instances which must be released.
     */
    private val adsLoadersToRelease: HashSet<BaseClientAdsLoader> = HashSet()

    /**
     * See [PlayerBase.state].
     */
    override val state: PlayerState
        get() = stateBuilder.state

    /**
     * See [PlayerBase.seekableRange].
     */
    override val seekableRange: TimeRange
        get() = state.seekableRange

    /**
     * See [PlayerBase.currentTime].
     */
    override val currentTime: Double
        get() = state.currentTime

    /**
     * See [PlayerBase.getContentTime].
     */
    override fun getContentTime(currentTime: Double): Double {
        // advertisementProperty performs the conversion; seek() uses the reverse conversion,
        // getStreamTime, for CONTENT_TIME targets.
        return advertisementProperty.getContentTime(currentTime)
    }

    /**
     * See [PlayerBase.utcTimestampOffset].
     */
    override val utcTimestampOffset: Double?
        get() = state.utcTimestampOffset

    /**
     * See [PlayerBase.getUTCTimestamp].
     */
    override fun getUTCTimestamp(currentTime: Double): Date? {
        // timingProperties also supplies realTimeOffset, which seek() subtracts from UTC targets.
        return timingProperties.getUTCTimestamp(currentTime)
    }

    /**
     * See [PlayerBase.duration].
     */
    override val duration: Double
        get() = state.duration

    /**
     * See [PlayerBase.seeking].
     */
    override val seeking: Boolean
        get() = state.seeking

    /**
     * See [PlayerBase.paused].
     */
    override val paused: Boolean
        get() = state.paused

    /**
     * See [PlayerBase.ended].
     */
    override val ended: Boolean
        get() = state.ended


    /**
     * See [PlayerBase.stalled].
     */
    override val stalled: Boolean
        get() = state.stalled

    /**
     * See [PlayerBase.waiting].
     */
    override val waiting: Boolean
        get() = state.waiting

    /**
     * See [PlayerBase.networkState].
     */
    override val networkState: NetworkState
        get() = state.networkState

    /**
     * See [PlayerBase.readyState].
     */
    override val readyState: ReadyState
        get() = state.readyState

    /**
     * See [PlayerBase.ready].
     */
    override val ready: Boolean
        get() = state.ready

    /**
     * See [PlayerBase.buffering].
     */
    override val buffering: Boolean
        get() = state.buffering

    /**
     * See [PlayerBase.playing].
     */
    override val playing: Boolean
        get() = state.playing

    /**
     * See [PlayerBase.live].
     */
    override val live: Boolean
        get() = state.live

    /**
     * Muting sets ExoPlayer's volume to 0 but keeps volumeProperty unchanged, so unmuting restores
     * the stored level. Example: volume 0.6 gives 0f while muted and 0.6f once unmuted.
     */
    override var muted: Boolean
        get() = mutedProperty.value
        set(value) {
            mutedProperty.value = value
            exoPlayer.volume = if (value) 0f else volume.toFloat()
        }

    /**
     * While muted, a new volume is stored and reported, but ExoPlayer stays at 0 until muted is
     * cleared.
     */
    override var volume: Double
        get() = volumeProperty.value
        set(value) {
            volumeProperty.value = value
            exoPlayer.volume = if (muted) 0f else value.toFloat()
        }

    /**
     * See [PlayerBase.timeline].
     */
    override val timeline: List<TimelineEvent>
        get() = state.timeline

    /**
     * See [PlayerBase.currentAdBreak].
     */
    override val currentAdBreak: AdBreak?
        get() = state.currentAdBreak

    /**
     * See [PlayerBase.currentAd].
     */
    override val currentAd: Ad?
        get() = state.currentAd

    /**
     * See [PlayerBase.canSkipAd].
     */
    override val canSkipAd: Boolean
        get() = state.canSkipAd

    /**
     * See [PlayerBase.adBreaks].
     */
    override val adBreaks: List<Double>
        get() = state.adBreaks

    /**
     * See [PlayerBase.metrics].
     */
    override val metrics: Metrics
        get() = metricsProperty

    /**
     * See [PlayerBase.seekingTime].
     */
    override val seekingTime: Double
        get() = state.seekingTime

    /**
     * See [PlayerBase.timeshiftRange].
     */
    override val timeshiftRange: TimeRange
        get() = state.timeshiftRange

    /**
     * See [PlayerBase.supportedFormats].
     */
    override val supportedFormats: SupportedFormats = components.supportedFormats

    /**
     * See [PlayerBase.trackRestrictions].
     */
    override var trackRestrictions: TrackRestrictions
        get() = trackSelector.trackRestrictions
        set(value) {
            // The ABR strategy inside the restrictions also goes to the bandwidth meter. The
            // getter returns whatever the track selector currently holds.
            trackSelector.trackRestrictions = value
            bandwidthMeter.abrStrategy = value.abrStrategy
        }

    /**
     * See [PlayerBase.videoTrack].
     */
    override var videoTrack: VideoTrack?
        get() = trackSelector.videoOverride
        set(value) {
            // Overrides live in the track selector and buildState reports them as videoTrack,
            // audioTrack and textTrack. The selected tracks are reported separately from the
            // tracks properties, which are refreshed by invalidateTracks.
            trackSelector.videoOverride = value
        }

    /**
     * See [PlayerBase.selectedVideoTrack].
     */
    override val selectedVideoTrack: VideoTrack?
        get() = state.selectedVideoTrack

    /**
     * See [PlayerBase.videoTracks].
     */
    override val videoTracks: List<VideoTrack>
        get() = state.videoTracks

    /**
     * See [PlayerBase.audioTrack].
     */
    override var audioTrack: AudioTrack?
        get() = trackSelector.audioOverride
        set(value) {
            trackSelector.audioOverride = value
        }

    /**
     * See [PlayerBase.selectedAudioTrack].
     */
    override val selectedAudioTrack: AudioTrack?
        get() = state.selectedAudioTrack

    /**
     * See [PlayerBase.audioTracks].
     */
    override val audioTracks: List<AudioTrack>
        get() = state.audioTracks

    /**
     * See [PlayerBase.textTrack].
     */
    override var textTrack: TextTrack?
        get() = trackSelector.textOverride
        set(value) {
            trackSelector.textOverride = value
        }

    /**
     * See [PlayerBase.selectedTextTrack].
     */
    override val selectedTextTrack: TextTrack?
        get() = state.selectedTextTrack

    /**
     * See [PlayerBase.textTracks].
     */
    override val textTracks: List<TextTrack>
        get() = state.textTracks

    /**
     * See [PlayerBase.bufferedRanges].
     */
    override val bufferedRanges: List<TimeRange>
        get() = state.bufferedRanges

    /**
     * See [PlayerBase.videoWidth].
     */
    override val videoWidth: Int
        get() = state.videoWidth

    /**
     * See [PlayerBase.videoHeight].
     */
    override val videoHeight: Int
        get() = state.videoHeight

    /**
     * See [PlayerBase.error].
     */
    override val error: PlayerException?
        get() = errorProperty.error

    /**
     * See [PlayerBase.castingType].
     */
    override val castingType: CastingType
        get() = state.castingType

    /**
     * See [PlayerBase.castingName].
     */
    override val castingName: String?
        get() = state.castingName

    /**
     * Casting is not supported by this player; reports an error.
     */
    override fun castToDevice(castingType: CastingType) {
        // F00 is the same code used for aborts and for playback errors that
        // detectErrorSpecification does not map.
        errorProperty.onError(PlayerException {
            code = "F00"
            message = "Casting to $castingType is not supported"
            engine = engineName
            source = loadedSource
        })
    }

    /**
     * See [PlayerBase.stopCasting].
     */
    override fun stopCasting() = Unit

    /**
     * If the new source is equivalent to the loaded one, only the reference is swapped and
     * playback continues untouched. Otherwise everything tied to the old media is torn down while
     * the state builder is suspended. The new load then runs in a coroutine whose finally block
     * resumes the builder.
     */
    override fun load() {
        if (loadedSource.isEquivalentTo(source)) {
            loadedSource = source
        } else {
            stateBuilder.suspend()

            // The abort check runs before networkStateProperty.onUnload clears the network state
            // it depends on.
            if (networkStateProperty.wouldAbort()) {
                errorProperty.onAborted(createAbortException())
            }

            networkStateProperty.onUnload()
            readyStateProperty.readyState = ReadyState.HAVE_NOTHING
            // ExoPlayer is left idle with no media; loadAsync later sets and prepares the new
            // media source.
            exoPlayer.stop()
            exoPlayer.clearMediaItems()

            loadControl.onEmptied()
            metricsProperty.onEmptied()
            bandwidthMeter.onLoad()

            // Cancels a load coroutine from an earlier call that may still be suspended, and gives
            // the new coroutine a fresh parent.
            cancellationToken.cancel()
            cancellationToken = Job()

            advertisementInfos.clear()

            // Client ads loaders registered through onLoaderStart belong to the old media and are
            // released here.
            for (adsLoader in adsLoadersToRelease) {
                adsLoader.release()
            }
            adsLoadersToRelease.clear()

            chaptersProperty.unload()
            advertisementsManager.unload()

            // UNDISPATCHED runs the body at once on the calling thread up to its first suspension
            // point, so loadedSource is assigned before load() returns. After a suspension the
            // body resumes on the main dispatcher. The finally block also runs when the job is
            // cancelled, so the builder is resumed in every case.
            CoroutineScope(cancellationToken).launch(Dispatchers.Main, CoroutineStart.UNDISPATCHED) {
                try {
                    loadedSource = source
                    loadAsync()
                } finally {
                    stateBuilder.resume()
                }
            }
        }
    }

    /**
     * advertisementsManager.load may return an adjusted source, which replaces loadedSource. With
     * a null source the ads, chapters and media-source steps are all skipped.
     */
    private suspend fun loadAsync() {
        errorProperty.onReset()
        bufferedProperty.onReset()

        if (source == null) {
            networkStateProperty.onNoSourceFound()
        }

        networkStateProperty.onLoadStarted()
        loadedSource = loadedSource?.let { advertisementsManager.load(it) }

        loadedSource?.let { chaptersProperty.load(it) }

        // The paused flag is the opposite of autoPlay, and ExoPlayer starts playing once prepared
        // only when autoPlay is set.
        readyStateProperty.paused = !autoPlay
        exoPlayer.playWhenReady = autoPlay
        exoPlayer.setSeekParameters(components.getSeekParameters(loadedSource))

        // Start position and type are captured now, so later changes to these properties do not
        // affect this load. They also become the pending seek, which maybeProcessPendingSeek
        // replays once metadata is available.
        val startPosition = this.startPosition
        val startPositionType = this.startPositionType
        pendingSeekTarget = startPosition
        pendingSeekType = startPositionType
        lowLatencyActive = loadedSource?.lowLatency == true
        // Example: a preload mode other than AUTO with autoPlay false leaves limitToMetadata true,
        // so a READY player is reported as HAVE_METADATA until play() is called.
        limitToMetadata = loadControl.preloadMode != PreloadMode.AUTO

        metricsProperty.onLoad(preloadMode)

        // A thumbnail property built from the source takes precedence. The dynamic one is cleared
        // here, and reportTimeline rebuilds it from the manifest only while no fixed property
        // exists.
        thumbnailPropertyFixed = loadedSource?.let(components.thumbnailProvider::build)
        thumbnailPropertyDynamic = null

        if (autoPlay) {
            loadControl.onPlay()
            metricsProperty.onPlay()
            limitToMetadata = false
        }

        // With preload NONE and no autoplay, no media source is created. A later play() finds
        // ExoPlayer idle with a loaded source, then builds and prepares the media itself.
        if (!autoPlay && loadControl.preloadMode == PreloadMode.NONE) {
            networkStateProperty.onBufferingSuspended()
            return
        }

        loadedSource?.let { loadedSource ->
            val mediaSource = mediaSourceCreator.createMediaSource(loadedSource)
            // A positive CURRENT_TIME start is passed to setMediaSources as a millisecond position
            // in item 0, with fractions dropped (12.7 becomes 12). Every other case uses the
            // default position.
            if (startPosition > 0.0 && startPositionType == SeekType.CURRENT_TIME) {
                exoPlayer.setMediaSources(listOf(mediaSource), 0, startPosition.toLong())
            } else {
                exoPlayer.setMediaSources(listOf(mediaSource), C.INDEX_UNSET, C.TIME_UNSET)
            }

            exoPlayer.prepare()
        }
    }

    /**
     * See [PlayerBase.play].
     */
    override fun play() {
        // Clearing limitToMetadata lets later playback state changes report full ready states.
        limitToMetadata = false
        exoPlayer.playWhenReady = true
        loadControl.onPlay()
        metricsProperty.onPlay()

        // Covers a load that skipped preparing (preload NONE) and a player idled by stop(). The
        // media source is built from source, not loadedSource, and any positive start position is
        // used whatever its type.
        if (exoPlayer.playbackState == Player.STATE_IDLE && loadedSource != null) {
            val source = this.source ?: return
            val mediaSource = mediaSourceCreator.createMediaSource(source)

            if (startPosition > 0.0) {
                exoPlayer.setMediaSources(listOf(mediaSource), 0, startPosition.toLong())
            } else {
                exoPlayer.setMediaSources(listOf(mediaSource), C.INDEX_UNSET, C.TIME_UNSET)
            }

            exoPlayer.prepare()
        }
    }

    /**
     * See [PlayerBase.pause].
     */
    override fun pause() {
        // Only playWhenReady changes here; onPlayWhenReadyChanged updates the reported paused flag
        // when ExoPlayer reports the change.
        exoPlayer.playWhenReady = false
    }

    /**
     * See [PlayerBase.destroy].
     */
    override fun destroy() {
        // Teardown runs while the builder is suspended. The abort check reads the network state
        // before onUnload clears it, and the video surface is detached before ExoPlayer is
        // released.
        stateBuilder.suspend()

        cancellationToken.cancel()

        if (networkStateProperty.wouldAbort()) {
            errorProperty.onAborted(createAbortException())
        }

        readyStateProperty.readyState = ReadyState.HAVE_NOTHING

        exoPlayer.clearVideoSurface()
        exoPlayer.release()
        exoPlayer.removeListener(componentListener)
        exoPlayer.removeAnalyticsListener(eventLogger)

        bandwidthMeter.removeEventListener(componentListener)

        // Null tracks make updateVideoSurfacePixels hide the surface.
        updateVideoSurfacePixels(videoSurface, null)

        for (adsLoader in adsLoadersToRelease) {
            adsLoader.release()
        }
        adsLoadersToRelease.clear()

        adViewProvider = null

        chaptersProperty.unload()
        advertisementsManager.unload()
        posterPresenter.player = null

        networkStateProperty.onUnload()
        bufferedProperty.onReset()

        loadControl.onEmptied()
        timingProperties.onEmptied()

        this.loadedSource = null

        stateBuilder.resume()

        // Cleared after resume; the state built above already reports loadedSource, which is null
        // at this point.
        source = null
    }

    /**
     * Loads the current source, if one is set.
     */
    override suspend fun initializePlayer() {
        source?.let {
            load()
        }
    }

    /**
     * See [PlayerBase.seek].
     */
    override fun seek(seekTarget: Double) {
        seek(seekTarget, SeekType.CURRENT_TIME, false)
    }

    /**
     * See [PlayerBase.seek].
     */
    override fun seek(seekTarget: Double, type: SeekType) {
        seek(seekTarget, type, false)
    }

    /**
     * Converts a target of any SeekType to stream time, clamps it, applies the restrictions unless
     * suppressRestrictions is set, and then either finishes at once or hands the seek to
     * ExoPlayer. Example: on a live stream with seekable end 600000, a TIMESHIFT target of -30000
     * becomes 570000.
     */
    fun seek(seekTarget: Double, type: SeekType, suppressRestrictions: Boolean = false) {
        // Seeks are deferred while nothing is loaded or a non-in-stream ad is playing. The latest
        // request replaces any earlier pending one.
        if (readyStateProperty.readyState == ReadyState.HAVE_NOTHING || advertisementProperty.currentAd?.inStreamAdvertisement == false) {
            pendingSeekTarget = seekTarget
            pendingSeekType = type
            return
        }

        var extractedSeekTarget = seekTarget

        val seekableEnd = seekableRange.end

        // A live TIMESHIFT target is an offset from the seekable end, so 0 means the end. On
        // non-live content a TIMESHIFT target falls through unchanged.
        if (live && type == SeekType.TIMESHIFT) {
            extractedSeekTarget += seekableEnd
        } else if (type == SeekType.CONTENT_TIME) {
            extractedSeekTarget = advertisementProperty.getStreamTime(extractedSeekTarget, false)
        } else if (type == SeekType.UTC) {
            // A wall-clock time becomes stream time by removing the stream's UTC offset.
            timingProperties.realTimeOffset?.let { extractedSeekTarget -= it }
        }

        // Clamped to the unrestricted range from timingProperties; the restriction step that
        // follows may narrow the target further.
        extractedSeekTarget = applySeekableRange(extractedSeekTarget, timingProperties.seekableRange)

        if (!suppressRestrictions) {
            extractedSeekTarget = applySeekRestriction(
                timingProperties.currentTime,
                extractedSeekTarget,
                seekingRestrictions,
                advertisementProperty.currentAd,
                advertisementProperty.canSkipAd
            )

            // The server ads manager gets the last adjustment of the target.
            extractedSeekTarget = advertisementsManager.adjustSeek(extractedSeekTarget)
        }

        // Seeking away from the live edge switches low-latency handling off until a later seek
        // lands on the edge.
        lowLatencyActive = extractedSeekTarget.let(timingProperties::isAtLiveEdge)

        seekingProperty.onSeekStarted(timingProperties.currentTime, extractedSeekTarget)

        // A seek to the exact current time finishes without reaching ExoPlayer, so no
        // discontinuity callback follows. Any other target is finished later by
        // onPositionDiscontinuity or onPlaybackStateChanged.
        if (this.timingProperties.currentTime == extractedSeekTarget) {
            seekingProperty.onSeekFinished()
        } else {
            advertisementsManager.reportSeek(timingProperties.currentTime, extractedSeekTarget)
            // getPositionInWindow converts stream time into ExoPlayer's position in the current
            // window.
            exoPlayer.seekTo(timingProperties.getPositionInWindow(extractedSeekTarget))
        }
    }

    /**
     * See [PlayerBase.seek].
     */
    override fun seek(seekTarget: Date) {
        // Date.time is milliseconds since the epoch; the UTC branch of seek then subtracts
        // realTimeOffset.
        seek(seekTarget.time.toDouble(), SeekType.UTC)
    }

    /**
     * See [PlayerBase.skipAd].
     */
    override fun skipAd() {
        // activeAdsLoader is null unless a client ads loader has started and not yet stopped.
        advertisementsManager.skipAd()
        activeAdsLoader?.skipAd()
    }

    /**
     * See [PlayerBase.clickAd].
     */
    override fun clickAd() {
        advertisementsManager.clickAd()
        activeAdsLoader?.clickAd()
    }

    /**
     * See [PlayerBase.stop].
     */
    override fun stop() {
        // Unlike unload, this keeps the loaded source, so a later play() finds ExoPlayer idle and
        // prepares the media again.
        exoPlayer.playWhenReady = false
        loadControl.onEmptied()
        exoPlayer.stop()
    }

    /**
     * See [PlayerBase.unload].
     */
    override fun unload() {
        // Performs the same teardown as load() and destroy() but leaves the player usable. The
        // cancellation token is replaced, paused is reported as true, and thumbnails and
        // loadedSource are dropped while source is kept.
        stateBuilder.suspend()

        cancellationToken.cancel()
        cancellationToken = Job()

        if (networkStateProperty.wouldAbort()) {
            errorProperty.onAborted(createAbortException())
        }

        readyStateProperty.readyState = ReadyState.HAVE_NOTHING
        readyStateProperty.paused = true
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        exoPlayer.playWhenReady = false

        updateVideoSurfacePixels(videoSurface, null)

        advertisementInfos.clear()

        for (adsLoader in adsLoadersToRelease) {
            adsLoader.release()
        }
        adsLoadersToRelease.clear()

        chaptersProperty.unload()
        advertisementsManager.unload()

        networkStateProperty.onUnload()
        bufferedProperty.onReset()

        loadControl.onEmptied()
        timingProperties.onEmptied()

        thumbnailPropertyFixed = null
        thumbnailPropertyDynamic = null
        this.loadedSource = null

        stateBuilder.resume()
    }

    /**
     * See [PlayerBase.addEventListener].
     */
    override fun addEventListener(eventName: String, listener: EventListener) {
        stateBuilder.addEventListener(eventName, listener)
    }

    /**
     * See [PlayerBase.removeEventListener].
     */
    override fun removeEventListener(eventName: String, listener: EventListener) {
        stateBuilder.removeEventListener(eventName, listener)
    }

    /**
     * See [PlayerBase.getThumbnails].
     */
    @Throws(URISyntaxException::class)
    override suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?>? {
        // The fixed property from the source wins over the one built from the manifest; with
        // neither, ThumbnailPropertyEmpty answers.
        val property = thumbnailPropertyFixed
            ?: thumbnailPropertyDynamic
            ?: ThumbnailPropertyEmpty

        return property.getThumbnails(positions)
    }

    override fun setMetadata(metadata: SourceMetadata) {
        // Both the requested and the loaded source are rebuilt with the new metadata; a null
        // source stays null.
        val source = source?.buildUpon()?.apply {
            setMetadata(metadata)
        }?.build()
        this.source = source

        val loadedSource = loadedSource?.buildUpon()?.apply {
            setMetadata(metadata)
        }?.build()
        this.loadedSource = loadedSource
    }

    /**
     * Effective method responsible to update the player structure, based on the current API.
     */
    private fun buildState(to: PlayerStateBuilder) {
        // stateBuilder calls this with a builder seeded from the previous state, and every field
        // is overwritten from the property objects. currentTime is passed through
        // seekingProperty.resolveCurrentTime rather than taken straight from timingProperties.
        val timeInformationConverted = seekingProperty.resolveCurrentTime(timingProperties.currentTime)
        val playbackRate = playbackRateProperty.value

        to.live = timingProperties.live
        to.paused = readyStateProperty.paused
        to.ended = timingProperties.ended
        to.playing = readyStateProperty.playing
        to.ready = readyStateProperty.ready
        to.stalled = networkStateProperty.stalled
        to.waiting = readyStateProperty.waiting
        to.seeking = seekingProperty.seeking
        to.buffering = networkStateProperty.buffering
        to.fullscreen = fullscreen
        to.selectedVideoTrack = videoTracksProperty.selectedVideoTrack
        to.selectedAudioTrack = audioTracksProperty.selectedAudioTrack
        to.selectedTextTrack = textTracksProperty.selectedTextTrack
        to.videoTracks = videoTracksProperty.videoTracks
        to.audioTracks = audioTracksProperty.audioTracks
        to.textTracks = textTracksProperty.textTracks
        to.videoTrack = videoTrack
        to.audioTrack = audioTrack
        to.textTrack = textTrack
        to.trackRestrictions = trackRestrictions
        to.source = loadedSource
        to.videoWidth = videoTracksProperty.videoWidth
        to.videoHeight = videoTracksProperty.videoHeight
        to.playbackRate = playbackRate
        to.volume = volumeProperty.value
        to.muted = mutedProperty.value
        to.readyState = readyStateProperty.readyState
        to.networkState = networkStateProperty.networkState
        to.duration = timingProperties.duration
        to.currentTime = timeInformationConverted
        to.seekingTime = seekingProperty.seekingTime
        // The seekable range is narrowed by the seeking restrictions and the current ad.
        // timeshiftRange below keeps the unrestricted range, and only for live content.
        to.seekableRange =
            applySeekRestriction(
                timingProperties.currentTime,
                timingProperties.seekableRange,
                seekingRestrictions,
                advertisementProperty.currentAd,
                advertisementProperty.canSkipAd
            )
        to.timeshiftRange = if (to.live) timingProperties.seekableRange else TimeRange.NOTHING
        to.bufferedRanges = bufferedProperty.bufferedRanges
        to.utcTimestampOffset = timingProperties.realTimeOffset
        to.adBreaks = advertisementProperty.adBreaks
        // Ad breaks and chapters are merged into a single timeline list.
        to.timeline = advertisementProperty.timeline.mergeTimelines(chaptersProperty.timeline)
        to.currentAdBreak = advertisementProperty.currentAdBreak
        to.currentAd = advertisementProperty.currentAd
        to.canSkipAd = advertisementProperty.canSkipAd
        // updateTimers receives the builder before the metrics are read, so the timers can use the
        // state just built.
        metricsProperty.updateTimers(to)
        to.metrics = metricsProperty.metrics
    }

    /**
     * Declared last, so initialize() runs after componentListener and all properties exist.
     * componentListener acts as the presenter's view and receives its setImageUrl calls.
     */
    @Suppress("LeakingThis")
    private val posterPresenter = PosterPresenter(componentListener).apply {
        player = this@PlayerExoPlayer
        initialize()
    }

    /**
     * Creates the exception reported when a running load is aborted.
     */
    private fun createAbortException(): PlayerException {
        // The current error, if any, becomes the cause, so the abort carries the failure that came
        // before it.
        return PlayerException {
            code = "F00"
            message = "Playback aborted"
            engine = engineName
            source = loadedSource
            cause = error
        }
    }

    /**
     * Shows the video surface only while the current tracks contain video.
     */
    private fun updateVideoSurfacePixels(videoSurface: SurfaceView?, currentTracks: Tracks?) {
        // Null tracks always hide the surface, and visibility is only assigned when it actually
        // changes.
        if (videoSurface == null) {
            return
        }

        val visibility =
            if (currentTracks?.containsType(C.TRACK_TYPE_VIDEO) == true) View.VISIBLE else View.INVISIBLE

        if (videoSurface.visibility != visibility) {
            videoSurface.visibility = visibility
        }
    }

    /**
     * Gets the actual playback effective playback rate, which is used to normalize the corresponding
     * status on the application.
     */
    protected val effectivePlaybackRate: Double
        get() {
            // For live media at speed 1.0 the requested rate is reported; otherwise the speed
            // ExoPlayer applies is reported. Example: live content requested at 2.0 but applied at
            // 1.0 gives 2.0, while a live speed control running at 1.03 gives 1.03.
            val applied = exoPlayer.playbackParameters.speed.toDouble()
            val requested = playbackRate

            return if (exoPlayer.isCurrentMediaItemLive && applied == 1.0) requested else applied
        }

    /**
     * Implementation for common callback methods defined by individual broadcaster classes.
     */
    private inner class ComponentCallback :
        ChaptersPropertyBase.Callback,
        ServerAdsManager.Callback {
        /**
         * Gives the chapters property and the server ads manager access to the player's state and
         * controls. Their seeks go through the two-argument seek, so restrictions apply to them.
         */
        override val state: PlayerState
            get() = this@PlayerExoPlayer.state
        override val advertisementProperty: AdvertisementProperty
            get() = this@PlayerExoPlayer.advertisementProperty
        override val adGroupView: ViewGroup?
            get() = adViewProvider?.adViewGroup
        override val utcTimestampOffset: Double?
            get() = this@PlayerExoPlayer.utcTimestampOffset
        override fun seek(targetTime: Double, seekType: SeekType) {
            this@PlayerExoPlayer.seek(targetTime, seekType)
        }
        override fun play() {
            this@PlayerExoPlayer.play()
        }
        override fun pause() {
            this@PlayerExoPlayer.pause()
        }
        override fun openUrl(url: String) {
            // Opens the URL in whatever activity handles ACTION_VIEW, started from the components
            // context.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            components.context.startActivity(intent)
        }
    }

    /**
     * Implementations for [Player.Listener], [BandwidthMeter.EventListener]
     * and [EventListener]. That is, a base class to translate related events to the current
     * [PlayerStateBuilder].
     */
    @Suppress("OPT_IN_USAGE_ERROR")
    internal inner class ComponentListener :
        Player.Listener,
        BandwidthMeter.EventListener,
        BaseClientAdsLoader.AdsLoaderListener,
        AnalyticsListener,
        PosterPresenter.InternalView,
        View.OnLayoutChangeListener,
        EventListener
    {

        /**
         * Method which analyzes and translate common issues to the standard error specification.
         */
        private fun detectErrorSpecification(@PlaybackException.ErrorCode errorCode: Int): String {
            // Maps ExoPlayer error codes onto the player's codes. D00 covers a failed connection,
            // D01 covers timeouts and falling behind the live window, F09 covers HTTP and
            // file-access failures, and F00 covers everything else.
            return when (errorCode) {
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> {
                    "D00"
                }

                PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
                PlaybackException.ERROR_CODE_TIMEOUT,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> {
                    "D01"
                }

                PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE,
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
                PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND,
                PlaybackException.ERROR_CODE_IO_NO_PERMISSION -> {
                    "F09"
                }

                else -> {
                    "F00"
                }
            }
        }

        /**
         * Method which analyzes and gets the ready state of the current native player.
         */
        private fun detectReadyState(
            @Player.State playbackState: Int,
            timeline: Timeline,
            tracks: Tracks,
            limitToMetadata: Boolean
        ) : ReadyState {
            // Uses the limitToMetadata argument, not the field. Example: READY with the flag false
            // gives HAVE_ENOUGH_DATA, ENDED gives HAVE_CURRENT_DATA, and either one gives
            // HAVE_METADATA while the flag is true.
            return when (playbackState) {
                Player.STATE_IDLE -> {
                    ReadyState.HAVE_NOTHING
                }
                Player.STATE_BUFFERING -> {
                    // Buffering counts as metadata only when the timeline has a window, tracks are
                    // known and the duration is positive. An unknown duration (C.TIME_UNSET is
                    // negative) still gives HAVE_NOTHING.
                    if (timeline.let { it.isEmpty || tracks.groups.isEmpty() || it.getWindow(exoPlayer.currentMediaItemIndex, timelineWindow).durationMs <= 0L }) {
                        ReadyState.HAVE_NOTHING
                    } else {
                        ReadyState.HAVE_METADATA
                    }
                }
                Player.STATE_READY -> {
                    if (!limitToMetadata) {
                        ReadyState.HAVE_ENOUGH_DATA
                    } else {
                        ReadyState.HAVE_METADATA
                    }
                }
                Player.STATE_ENDED -> {
                    if (!limitToMetadata) {
                        ReadyState.HAVE_CURRENT_DATA
                    } else {
                        ReadyState.HAVE_METADATA
                    }
                }
                else -> {
                    ReadyState.HAVE_NOTHING
                }
            }
        }

        /**
         * Callback invoked when the available or selected tracks change.
         */
        override fun onTracksChanged(tracks: Tracks) {
            // Tracks are extracted again from ExoPlayer rather than taken from the tracks
            // argument.
            invalidateTracks()
            updateVideoSurfacePixels(videoSurface, exoPlayer.currentTracks)
        }

        /**
         * update the [videoTracksProperty], [audioTracksProperty] and [textTracksProperty] based on [tracksExtractor].
         */
        private fun invalidateTracks() {
            // All three lists are updated between one suspend and resume pair.
            stateBuilder.suspend()
            val videoTracks = tracksExtractor.getVideoTracks(exoPlayer)
            val audioTracks = tracksExtractor.getAudioTracks(exoPlayer)
            val textTracks = tracksExtractor.getTextTracks(exoPlayer)
            videoTracksProperty.onTracksChanged(videoTracks)
            audioTracksProperty.onTracksChanged(audioTracks)
            textTracksProperty.onTracksChanged(textTracks)
            stateBuilder.resume()
        }

        // Changes to the track selection parameters also refresh all three track lists.
        override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
            invalidateTracks()
        }

        /**
         * Callback invoked when the video size changes.
         * Refreshes the tracks and the visibility of the video surface.
         */
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            invalidateTracks()
            updateVideoSurfacePixels(videoSurface, exoPlayer.currentTracks)
        }

        /**
         * Forwards the player events to the server ads manager and the state builder.
         */
        override fun onEvent(event: Event) {
            // Receives events from the components that hold componentListener. Time updates, play
            // and pause are mirrored to the server ads manager, and rescheduled ad breaks refresh
            // the chapters timeline, before every event reaches stateBuilder.
            if (event is TimeUpdateEvent) {
                advertisementsManager.reportTimeUpdate()
            } else if (event is PlayEvent) {
                advertisementsManager.reportResume()
            } else if (event is PauseEvent) {
                advertisementsManager.reportPause()
            } else if (event is AdBreaksRescheduledEvent) {
                chaptersProperty.reportTimeline()
            }
            stateBuilder.onEvent(event)
        }

        /**
         * Starts or ends the current ad according to the player, then reports a time update
         * to the server ads manager.
         */
        private fun reportCurrentAds() {
            // While ExoPlayer plays an ad, advertisementProperty.startAd is called on every report
            // with the group's time and the ad's index in its group, not only when the ad begins.
            if (exoPlayer.isPlayingAd) {
                val timeInformationAd = exoPlayer.currentTimeline.getPeriod(exoPlayer.currentPeriodIndex, timelinePeriod).getAdGroupTimeUs(exoPlayer.currentAdGroupIndex)
                // Group times are in microseconds; a postroll stands at the content duration, as in
                // the scheduled breaks.
                val timeInformationConverted = if (timeInformationAd == C.TIME_END_OF_SOURCE) exoPlayer.contentDuration.toDouble()
                    else Util.usToMs(timeInformationAd).let(timingProperties::getTimeAtPosition)
                // Example: a group at 30000000 µs becomes 30000 ms, which getTimeAtPosition then
                // maps to stream time.
                advertisementProperty.startAd(timeInformationConverted, exoPlayer.currentAdIndexInAdGroup)
            } else {
                // Only ads that are not in-stream are ended here; this method never ends in-stream
                // ads.
                if (advertisementProperty.currentAd?.inStreamAdvertisement == false) {
                    advertisementProperty.endAd()
                }
            }
            // Runs whether or not an ad is playing.
            advertisementsManager.reportTimeUpdate()
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            @Player.DiscontinuityReason reason: Int,
        ) {
            stateBuilder.suspend()

            if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                // The server ads manager hears the original and target times that onSeekStarted
                // recorded.
                advertisementsManager.reportSeek(seekingProperty.originalTime, seekingProperty.seekingTime)

                // If ExoPlayer must still buffer at the new position, the seek finishes on the
                // next READY state through pendingSeekProcessed.
                if (exoPlayer.playbackState == Player.STATE_READY) {
                    seekingProperty.onSeekFinished()
                } else {
                    pendingSeekProcessed = true
                }
            }

            // A discontinuity can change the timing, the current ad, the playing state and the
            // buffer, for example when entering or leaving an ad, so all four are reported.
            val timelineBuilt = exoPlayer.currentTimeline
            reportTimeline(timelineBuilt)
            reportCurrentAds()
            reportPlaying()
            reportBufferedRange()

            stateBuilder.resume()
        }

        /**
         * Reports the buffered range to [bufferedProperty], unless the content is offline.
         */
        private fun reportBufferedRange() {
            // Offline content reports no buffered range. Otherwise the range is replaced by one
            // span from the current position to the buffered position, both converted to stream
            // time.
            if (loadedSource?.offlineContentId != null) {
                return
            }

            val currentPosition = exoPlayer.currentPosition
            val bufferedPosition = exoPlayer.bufferedPosition

            bufferedProperty.onReset()
            bufferedProperty.onLoadedData(
                timingProperties.getTimeAtPosition(currentPosition),
                timingProperties.getTimeAtPosition(bufferedPosition)
            )
        }

        /**
         * Callback invoked when AdGroups change.
         * Reports also the AdGroups for all [advertisementProperty].
         */
        private fun reportAdGroups(timeline: Timeline) {
            // Builds one AdBreakInfo per ExoPlayer ad group across all periods of the current
            // window and schedules them. It returns early when advertisementProperty already has
            // timeline events, such as breaks scheduled by onAdDetails. An empty timeline
            // schedules an empty list.
            val timeInformationList = if (!timeline.isEmpty) {
                if (advertisementProperty.timeline.isNotEmpty()) {
                    return
                }
                timeline.getWindow(exoPlayer.currentMediaItemIndex, timelineWindow)
                ArrayList<AdBreakInfo>().also { timeInformationList ->
                    var adGroupIndexInTimeline = 0
                    for (periodIndex in timelineWindow.firstPeriodIndex..timelineWindow.lastPeriodIndex) {
                        timeline.getPeriod(periodIndex, timelinePeriod)

                        // Group times are relative to their period, so the period's offset in the
                        // window is added to them.
                        val timePositionInTimelineUs = timelinePeriod.positionInWindowUs
                        for (groupIndex in 0 until timelinePeriod.adGroupCount) {
                            val timePositionInAdGroupUs = timelinePeriod.getAdGroupTimeUs(groupIndex)
                            val adCount = timelinePeriod.getAdCountInAdGroup(groupIndex)

                            // Postrolls and unset times are placed at the content duration. When
                            // that duration is unknown (zero or below, C.TIME_UNSET being
                            // negative), they go to positive infinity.
                            val timePositionInAbsolutePeriodUs = if (timePositionInAdGroupUs == C.TIME_END_OF_SOURCE || timePositionInAdGroupUs == C.TIME_UNSET) {
                                if (exoPlayer.contentDuration <= 0L) {
                                    Double.POSITIVE_INFINITY
                                } else {
                                    exoPlayer.contentDuration.toDouble()
                                }
                            } else {
                                // Example: a group at 5000000 µs in a period starting 60000000 µs
                                // into the window gives 65000 ms.
                                Util.usToMs(timePositionInAdGroupUs + timePositionInTimelineUs).toDouble()
                            }

                            // Each break is a zero-length timeline event.
                            val timelineEvent = TimelineEvent.Builder().apply {
                                type = SourceTimelineEventType.ADVERTISEMENT
                                start = timePositionInAbsolutePeriodUs
                                end = timePositionInAbsolutePeriodUs
                            }.build()

                            val adBreaks = AdBreak.Builder().apply {
                                adBreakIndex = adGroupIndexInTimeline
                                adBreakOffset = timePositionInAbsolutePeriodUs
                                // An unknown ad count (C.LENGTH_UNSET) gives totalAds 0.
                                totalAds = if (adCount == C.LENGTH_UNSET) 0 else adCount.coerceAtLeast(0)
                            }.build()

                            // An unknown count (C.LENGTH_UNSET) makes this range empty, so no Ad
                            // objects are built; unknown ad durations become 0.0.
                            val adEvents = (0 until adCount).map { adIndex ->
                                Ad.Builder().apply {
                                    val durationUs = timelinePeriod.getAdDurationUs(groupIndex, adIndex)
                                    adBreakIndex = adGroupIndexInTimeline
                                    adPosition = adIndex
                                    duration = if (durationUs == C.TIME_END_OF_SOURCE || durationUs == C.TIME_UNSET) 0.0 else Util.usToMs(durationUs).toDouble()
                                }.build()
                            }

                            timeInformationList.add(
                                AdBreakInfo(
                                    timelineEvent,
                                    timePositionInAbsolutePeriodUs,
                                    adBreaks,
                                    adEvents,
                                    false
                                )
                            )

                            adGroupIndexInTimeline += 1
                        }
                    }
                }
            } else {
                emptyList()
            }

            advertisementProperty.scheduleAdBreaks(timeInformationList)
        }

        /**
         * Reports the playing state, the effective rate and the position to [timingProperties].
         */
        private fun reportPlaying() {
            // ExoPlayer's isPlaying is false while buffering even when playWhenReady is set, so
            // timing only advances during actual playback.
            timingProperties.onPlaying(
                exoPlayer.isPlaying,
                effectivePlaybackRate,
                exoPlayer.currentPosition
            )
        }

        /**
         * Callback invoked when [Timeline] change.
         * Reports all updated timeline references to [ChaptersPropertyBase.reportTimeline] methods and [timingProperties].
         */
        private fun reportTimeline(timeline: Timeline) {
            // Outside ads, a live window feeds onSlidingWindow and a seekable VOD window feeds
            // onVod. Both may rebuild the dynamic thumbnails and both refresh the chapters. During
            // an ad of known duration, the ad's duration and position go to onAdvertisement. The
            // dynamic thumbnails are dropped for an empty timeline and during ads.
            if (timeline.isEmpty) {
                timingProperties.onEmptied()
            } else {
                if (!exoPlayer.isPlayingAd) {
                    timeline.getWindow(exoPlayer.currentMediaItemIndex, timelineWindow)
                    if (timelineWindow.isLive) {
                        val windowStartTimeMs = timelineWindow.windowStartTimeMs
                        val timelineWindowDurationMs = timelineWindow.durationMs
                        val currentUnixTimeMs = timelineWindow.currentUnixTimeMs
                        val defaultPositionMs = timelineWindow.defaultPositionMs
                        // With low latency and a known window start, the start is the time elapsed
                        // since the window start, capped at the window duration. Example: a window
                        // that started 30000 ms ago and lasts 20000 ms gives 20000. Otherwise
                        // ExoPlayer's default position is used.
                        val newStartTimeMs = if (this@PlayerExoPlayer.loadedSource?.lowLatency == true && windowStartTimeMs >= 0L) {
                            timelineWindowDurationMs.coerceAtMost(currentUnixTimeMs - windowStartTimeMs)
                        } else {
                            defaultPositionMs
                        }
                        timingProperties.onSlidingWindow(
                            windowStartTimeMs,
                            timelineWindow.positionInFirstPeriodMs,
                            timelineWindowDurationMs,
                            newStartTimeMs,
                            exoPlayer.currentPosition,
                            currentUnixTimeMs
                        )

                        // Latency goes to the metrics only while low latency is active; otherwise
                        // 0 is written.
                        metricsProperty.liveLatency = if (lowLatencyActive) timingProperties.liveLatency else 0L

                        if (thumbnailPropertyFixed == null) {
                            thumbnailPropertyDynamic = ThumbnailDynamicExtractor.build(timelineWindow.manifest)
                        }
                    } else if (timelineWindow.isSeekable) {
                        timingProperties.onVod(
                            timelineWindow.durationMs,
                            exoPlayer.currentPosition
                        )

                        if (thumbnailPropertyFixed == null) {
                            thumbnailPropertyDynamic = ThumbnailDynamicExtractor.build(timelineWindow.manifest)
                        }
                    }

                    chaptersProperty.reportTimeline()
                    // Returning here keeps the dynamic thumbnails computed above; only the empty
                    // and ad branches reach the reset below.
                    return
                } else if (exoPlayer.duration == C.TIME_UNSET) {
                    // During an ad of unknown duration nothing is reported and the thumbnails are
                    // kept.
                    return
                } else {
                    timingProperties.onAdvertisement(exoPlayer.duration, exoPlayer.currentPosition)
                }
            }
            thumbnailPropertyDynamic = null
        }

        /**
         * Performs the seek which was requested before the player was able to seek.
         */
        private fun maybeProcessPendingSeek() {
            // Both values are cleared before seeking, so a seek that gets deferred again stores
            // itself anew rather than looping. Restrictions are bypassed only for the
            // start-position seek, and only when startupAdvertisements is not set.
            val seekTarget = pendingSeekTarget ?: return
            val seekType = pendingSeekType ?: return
            pendingSeekTarget = null
            pendingSeekType = null
            seek(seekTarget, seekType, !seekingRestrictions.startupAdvertisements && seekTarget == startPosition && seekType == startPositionType)
        }

        /**
         * Callback handled when the loading state changes.
         * Reports the buffering state and the buffered range.
         */
        @SuppressLint("SwitchIntDef")
        override fun onIsLoadingChanged(isLoading: Boolean) {
            stateBuilder.suspend()

            // Besides switching buffering on and off, each change also refreshes the buffered
            // range.
            if (isLoading) {
                networkStateProperty.onBufferingResumed()
            } else {
                networkStateProperty.onBufferingSuspended()
            }

            reportBufferedRange()
            stateBuilder.resume()
        }

        /**
         * Callback invoked when PlayWhenReady changes.
         * Reports also play references to [timingProperties].
         */
        override fun onPlayWhenReadyChanged(
            eventTime: AnalyticsListener.EventTime,
            playWhenReady: Boolean,
            reason: Int
        ) {
            stateBuilder.suspend()
            // paused mirrors playWhenReady for every reason ExoPlayer reports, not only for calls
            // to play() and pause().
            readyStateProperty.paused = !playWhenReady
            reportPlaying()
            stateBuilder.resume()
        }

        /**
         * Callback invoked when the playback parameters change.
         * Reports the new speed as the playback rate.
         */
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            stateBuilder.suspend()
            // The reported rate follows the speed ExoPlayer applied, overriding the value the
            // playbackRate setter stored.
            playbackRateProperty.value = playbackParameters.speed.toDouble()
            reportPlaying()
            stateBuilder.resume()
        }

        /**
         * Callback invoked when the playback state changes. Reports all playing references
         * for all state via [playing] and [seeking] properties.
         */
        override fun onPlaybackStateChanged(@Player.State playbackState: Int) {
            stateBuilder.suspend()

            // The ready state is recomputed first. IDLE then reports the timeline, ad groups and
            // buffer again and suspends buffering, ENDED notifies ads and timing, and READY
            // finishes a seek left pending by onPositionDiscontinuity.
            readyStateProperty.readyState = detectReadyState(playbackState, exoPlayer.currentTimeline, exoPlayer.currentTracks, limitToMetadata)

            when (playbackState) {
                Player.STATE_IDLE -> {
                    reportTimeline(exoPlayer.currentTimeline)
                    reportAdGroups(exoPlayer.currentTimeline)
                    reportBufferedRange()

                    networkStateProperty.onBufferingSuspended()
                }
                Player.STATE_ENDED -> {
                    advertisementsManager.reportEnded()
                    timingProperties.onEnded()
                }
                Player.STATE_READY -> {
                    if (pendingSeekProcessed) {
                        pendingSeekProcessed = false
                        seekingProperty.onSeekFinished()
                    }
                }
                Player.STATE_BUFFERING -> {}
            }

            reportPlaying()

            reportCurrentAds()

            // Pending seeks wait while an ad plays and are retried on each later state change.
            if (!exoPlayer.isPlayingAd) {
                maybeProcessPendingSeek()
            }

            stateBuilder.resume()
        }

        /**
         * Callback invoked when the player fails. Falling behind the live window while in low
         * latency mode moves to the live edge; any other error is reported.
         */
        override fun onPlayerError(error: PlaybackException) {
            if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && lowLatencyActive) {
                // A TIMESHIFT offset of 0 is the seekable end, which is the live edge.
                seek(0.0, SeekType.TIMESHIFT)
                // The failed player is idle until it is prepared again.
                exoPlayer.prepare()
            } else {
                stateBuilder.suspend()

                // code is the mapped value from detectErrorSpecification, while ExoPlayer's code
                // name is kept as nativeCode and the original exception as cause.
                val exception = PlayerException {
                    code = detectErrorSpecification(error.errorCode)
                    message = error.message ?: "Playback failed"
                    nativeCode = error.errorCodeName
                    engine = engineName
                    source = loadedSource
                    cause = error
                }

                errorProperty.onError(exception)
                networkStateProperty.onError()
                logger.e(exception.message ?: "", exception)

                stateBuilder.resume()
            }
        }

        /**
         * Callback invoked when the timeline changes.
         * Reports all playing references for all state via [playing], [paused] and [currentTime] properties.
         */
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            try {
                // The try/finally makes resume run even if one of the reports throws.
                stateBuilder.suspend()

                reportTimeline(timeline)
                reportAdGroups(timeline)
                reportPlaying()
                reportBufferedRange()

                // The ready state is computed after the timeline has been reported, from the new
                // timeline passed in.
                readyStateProperty.readyState = detectReadyState(exoPlayer.playbackState, timeline, exoPlayer.currentTracks, limitToMetadata)

                reportCurrentAds()
            } finally {
                stateBuilder.resume()
            }

            // The pending seek is replayed only after the builder has resumed, once at least
            // metadata is known and no ad is playing. The comparison follows the declaration order
            // of ReadyState.
            if (readyStateProperty.readyState >= ReadyState.HAVE_METADATA && !exoPlayer.isPlayingAd) {
                maybeProcessPendingSeek()
            }
        }

        override fun onBandwidthSample(
            elapsedMs: Int,
            bytesTransferred: Long,
            bitrateEstimate: Long
        ) {
            // Each sample refreshes the buffered range. Only samples that moved bytes count as
            // network progress and add to the metrics, while the estimate is stored even for empty
            // samples.
            stateBuilder.suspend()
            reportBufferedRange()

            if (bytesTransferred > 0) {
                networkStateProperty.onBytesLoaded()
                metricsProperty.onBytesLoaded(bytesTransferred)
            }

            metricsProperty.bandwidthEstimate = bitrateEstimate
            stateBuilder.resume()
        }

        override fun onDroppedVideoFrames(
            eventTime: AnalyticsListener.EventTime,
            droppedFrames: Int,
            elapsedMs: Long
        ) {
            metricsProperty.onDroppedFrames(droppedFrames)
        }

        /**
         * Schedules the ad breaks reported by a client side ads loader.
         */
        override fun onAdDetails(sourceAds: SourceAds, infos: List<AdBreakInfo>) {
            // Client ad details are scheduled directly. Once advertisementProperty holds timeline
            // events, reportAdGroups leaves them in place.
            advertisementProperty.scheduleAdBreaks(infos)
        }

        /**
         * Callback handled when the ad is actually skipped.
         */
        override fun onAdSkipped(adGroupIndex: Int, adIndexInAdGroup: Int) = Unit

        override fun onLoaderStart(loader: BaseClientAdsLoader) {
            // The started loader becomes the target of skipAd and clickAd. It is kept for release
            // on the next load, unload or destroy, and the HashSet holds one entry per loader even
            // if it starts again.
            this@PlayerExoPlayer.activeAdsLoader = loader
            adsLoadersToRelease.add(loader)
        }

        override fun onLoaderStop(loader: BaseClientAdsLoader) {
            // Stopping only clears the active loader; release still happens later through
            // adsLoadersToRelease.
            this@PlayerExoPlayer.activeAdsLoader = null
        }

        /**
         * Reports timed metadata entries to the server ads manager.
         */
        override fun onMetadata(metadata: Metadata) {
            // ID3 text frames pass their frame id and value, and emsg events pass their scheme URI
            // and their payload decoded as UTF-8. Other entry types are ignored.
            for (i in 0 until metadata.length()) {
                when (val entry = metadata[i]) {
                    is TextInformationFrame -> {
                        advertisementsManager.reportTimedMetadata(entry.id, entry.value)
                    }

                    is EventMessage -> {
                        advertisementsManager.reportTimedMetadata(entry.schemeIdUri, String(entry.messageData))
                    }
                }
            }
        }

        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            // Only layouts of the current poster surface are forwarded, as width and height in
            // pixels; for example, left 0 and right 1080 give width 1080.
            val posterSurface = this@PlayerExoPlayer.posterSurface ?: return

            if (v != posterSurface) {
                return
            }

            posterPresenter.onLayout(right - left, bottom - top)
        }

        /**
         * Reports the playback speed adjusted by the live playback speed control.
         */
        fun reportLivePlayback(adjustedPlaybackSpeed: Double) {
            // Called on the handler by ProxyLivePlaybackSpeedControl. A speed equal to the current
            // rate only refreshes the buffered range.
            if (playbackRateProperty.value != adjustedPlaybackSpeed) {
                playbackRateProperty.value = adjustedPlaybackSpeed
                reportPlaying()
            }
            reportBufferedRange()
        }

        /**
         * Shows the poster at the given [URI] on the poster surface, or hides it when there is none.
         */
        override fun setImageUrl(url: URI?) {
            // Online sources load the poster straight from the URL with Glide and become visible.
            // Offline sources run SetImageUrlJob in a coroutine parented to cancellationToken, so
            // a new load or unload cancels it, and this method leaves their visibility unchanged.
            if (posterUrl == url) {
                return
            }

            posterUrl = url

            // Using the application context ties Glide requests to the application's lifecycle
            // rather than an activity's.
            val glide = Glide.with(components.context.applicationContext)

            this@PlayerExoPlayer.posterSurface?.apply {
                if (url == null) {
                    visibility = View.GONE
                    setImageDrawable(null)
                    glide.clear(this)
                } else {
                    // state.source is the loaded source taken from the last built state.
                    if (state.source?.offlineContentId == null) {
                        visibility = View.VISIBLE
                        glide
                            .load(GlideUrl(url.toString()))
                            .into(this)
                    } else {
                        CoroutineScope(cancellationToken).launch {
                            SetImageUrlJob(this@PlayerExoPlayer, url, this@apply, glide)()
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates all of LivePlaybackSpeedControl to base and intercepts only
     * getAdjustedPlaybackSpeed, returning base's speed unchanged.
     */
    private class ProxyLivePlaybackSpeedControl(
        val handler: Handler,
        val base: LivePlaybackSpeedControl,
        val componentListener: ComponentListener
    ) : LivePlaybackSpeedControl by base {

        companion object {
            /**
             * Minimum spacing, in milliseconds, between speed reports posted to the handler.
             */
            private const val REPORT_INTERVAL = 100L
        }

        /**
         * Wall-clock time of the last report; the initial 0 lets the first call report.
         */
        private var lastReport = 0L

        override fun getAdjustedPlaybackSpeed(liveOffsetUs: Long, bufferedDurationUs: Long): Float {
            return base.getAdjustedPlaybackSpeed(liveOffsetUs, bufferedDurationUs).also {
                val now = System.currentTimeMillis()

                // ExoPlayer calls this from its playback thread, so the value is posted to the
                // handler rather than reported directly. Example: after a report at 1000, a call
                // at 1090 is skipped and a call at 1101 posts.
                if (lastReport < now - REPORT_INTERVAL) {
                    lastReport = now
                    handler.post { componentListener.reportLivePlayback(it.toDouble()) }
                }
            }
        }
    }

}
