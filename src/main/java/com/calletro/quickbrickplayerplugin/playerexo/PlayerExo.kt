/*
 * Wraps an ExoPlayer instance behind the IPlayer interface: it reads a content entry map, builds a
 * media source for it and reports playback, seek, progress and track events to one bound listener.
 * open() stores the entry, checks it in loadSource(), chooses an offline, DRM-protected or plain
 * source and hands it to prepareSource(), which merges subtitle sources and wraps the result
 * through MediaSourceBuilder before preparing the player. attach() and detach() bind the player to
 * one PlayerView and listener at a time, and the progress ticker runs only while bound. Live
 * content is addressed as an offset behind the live edge, measured from positionTimestamp. Calls
 * that touch the player go through verifyMainThread, so from a background thread they run later on
 * the main thread.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import ads.AdEventsListener
import ads.MediaSourceBuilder
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.ViewGroup
import android.widget.FrameLayout
import com.calletro.debugging.ConsoleCommands
import com.calletro.quickbrickplayerplugin.QuickBrickPlayerPlugin
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.quickbrickplayerplugin.playerexo.utility.MediaSessionTracker
import com.calletro.quickbrickplayerplugin.playerexo.utility.NotificationMediaControlsHelper
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.calletro.util.StringUtil
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import entrydata.EntryMaps
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import offline.OfflineSources
import playerutils.CommandHandler
import playerutils.CompositeLoaderFactory
import playerutils.ContentTypeDetector
import com.calletro.kalturaplugin.api.PlayerTracksState as TracksState
import tracks.SubtitleSourceFactory
import tracks.TrackController
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Acts as the player's own Player.Listener and as the entry provider for the media notification;
 * the bound view listener is added to the same player separately.
 */
class PlayerExo(private val context: Context) : IPlayer, Player.Listener, NotificationMediaControlsHelper.IEntryProvider {

    /**
     * Shared by the track controller and every HTTP data source factory, so bandwidth estimates
     * from loading feed track selection.
     */
    private val bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()
    private var userAgent: String =
        Util.getUserAgent(context, OSUtil.getApplicationName())
    /**
     * Declared before the player because createPlayer() takes its track selector; the controller
     * is given the player once it is built.
     */
    private val trackController = TrackController(this, context, bandwidthMeter)
    /**
     * Must be initialized before player, because createPlayer() connects the session to the
     * player.
     */
    private var mediaSession: MediaSessionCompat? = createMediaSession(context)
    private val mediaSessionTracker = MediaSessionTracker()
    /**
     * Built while the object is being constructed, so fields declared below this line still hold
     * their defaults when createPlayer() runs.
     */
    private val player: ExoPlayer = createPlayer()
    /**
     * When true, a missing entry, content map or src makes loadSource() throw; when false it only
     * logs and returns.
     */
    private var strictMode = true
    /**
     * When enabled, play() and enableLiveCatchUp() jump live content back to the live edge, which
     * seekToLiveEdge() does only while live seeking is disabled.
     */
    private var liveCatchUpEnabled = true
    private var autoplay = true
    /**
     * Last state reported through onPlaybackStateChanged; onPositionDiscontinuity uses it to
     * decide whether a seek is still buffering.
     */
    private var playbackState = Player.STATE_IDLE
    /**
     * Step in milliseconds for callers of the interface; ff() and rw() take their own amount and
     * do not read it.
     */
    override var seekStep: Long = 10000
    private val adListener = object : AdEventsListener {}
    private val consoleCommands = CommandHandler(this)
    /**
     * Subscription of the one-second progress ticker; null or disposed means no ticker is running.
     */
    private var disposable: Disposable? = null
    private var entry: Map<String, Any>? = null
    private var sourceUrl: String? = null
    private var adsUrl: String? = null
    private var mediaSource: MediaSource? = null

    /**
     * Cookies taken from the entry, sent as default request headers by each data source factory
     * made after loadSource().
     */
    private var requestHeaders: Map<String, String>? = null
    private var nowPlayingEnabled: Boolean = false
    private var notificationManager: PlayerNotificationManager? = null
    private var notificationListener: PlayerNotificationManager.NotificationListener? = null
    private var boundListener: IPlayer.CombinedEventListener? = null
    private var view: PlayerView? = null

    init {
        // Registered once per instance and removed again in release().
        ConsoleCommands.registry.register(consoleCommands)
    }

    /**
     * Checks the stored entry in three steps (entry, its content map, a non-empty content src) and
     * only then records source URL, ads URL and cookie headers; a failed check in non-strict mode
     * leaves the earlier values in place.
     */
    private fun loadSource() {
        // Local copy so the nullable property is smart-cast for the checks below.
        val entry = entry
        if (entry == null) {
            APLogger.error(TAG, "null entry passed to the player")
            if (strictMode) {
                throw IllegalArgumentException("null entry passed to the player")
            } else {
                return
            }
        }

        val content = EntryMaps.getMap(entry, "content")
        if (content == null) {
            APLogger.error(TAG, "null entry content passed to the player")
            if (strictMode) {
                throw IllegalArgumentException("null entry content passed to the player")
            } else {
                return
            }
        }

        val src = EntryMaps.getString(content, "src")

        if (src.isNullOrEmpty()) {
            APLogger.error(TAG, "null or empty src url passed to the player")
            if (strictMode) {
                throw IllegalArgumentException("null or empty src url passed to the player")
            } else {
                return
            }
        }

        APLogger.getLogger().info(TAG, "Loading source: $src", this.entry)
        sourceUrl = src
        adsUrl = with(EntryHelpers) { entry.getVideoAds() }
        requestHeaders = with(EntryHelpers) { entry.getCookies() }
    }

    /**
     * Keeps the unmerged content source for getMediaSource(), then prepares the merged and wrapped
     * source; entry must already be set, as open() does.
     */
    private fun prepareSource(source: MediaSource, dataSourceFactory: HttpDataSource.Factory) {
        mediaSource = source
        // Lets onIsLoadingChanged run its one live-edge reset again for the new source.
        initialLiveResetDone = false

        val mergedMediaSource = mergeSubtitleSources(source, dataSourceFactory)
        // The view is passed only when it is a ViewGroup, otherwise null.
        val builtSource = MediaSourceBuilder.build(
            mergedMediaSource, entry!!, player, if (view is ViewGroup) view else null,
            adListener
        )
        player.setMediaSource(builtSource)
        player.prepare()
        // Starts playback at once only if autoplay is on; otherwise the player is prepared but
        // stays paused.
        player.playWhenReady = autoplay
    }

    /**
     * position is how far behind the live edge to play, in milliseconds; 0 means the default
     * (live-edge) position.
     */
    private fun seekToLivePosition(position: Long) {
        if (position == 0L) {
            player.seekToDefaultPosition()
        } else {
            val timeline = Timeline.Window()
            player.currentTimeline.getWindow(0, timeline)
            notifySeekStarted(position)
            // The window's default position marks the live edge, so with a default of 60000 and
            // position 15000 the player seeks to 45000.
            player.seekTo(timeline.defaultPositionMs - position)
        }
        // Resets the base time that liveCurrentPosition adds elapsed time to.
        positionTimestamp = SystemClock.elapsedRealtime()
    }

    /**
     * Acts only for live content while live seeking is disabled; with live seeking enabled the
     * current position is kept.
     */
    private fun seekToLiveEdge() {
        if (!liveSeekEnabled && player.isCurrentMediaItemLive) {
            APLogger.debug(TAG, "Seeking live content to live edge")
            player.seekToDefaultPosition()
        }
    }

    /**
     * Ends a seek: clears the seeking flag and reports the given position, or the player's content
     * position when none is passed.
     */
    private fun notifySeekProcessed(position: Long? = null) {
        seeking = false
        val p = position ?: player.contentPosition
        APLogger.debug(TAG, "onSeekProcessed: $p")
        boundListener?.sendSeekProcessed(
            p,
            player.contentDuration,
            getContentSeekableDuration(),
            player.isCurrentMediaItemLive
        )
    }

    /**
     * Reports the current position and the target before the seek is issued, so the listener sees
     * the seek begin before it completes.
     */
    private fun notifySeekStarted(position: Long) {
        boundListener?.onSeekStarted(
            getContentPosition(),
            position,
            getContentDuration(),
            getContentSeekableDuration(),
            player.isCurrentMediaItemLive
        )
    }

    /**
     * Builds a single-session DRM manager for the given scheme UUID; returns null when the
     * settings lack license_url.
     */
    private fun createDrmSessionManager(
        uuid: UUID,
        settings: Map<String, Any>?,
        dataSourceFactory: HttpDataSource.Factory
    ): DefaultDrmSessionManager? {

        // The license URL may be any value; toString() turns it into the request target.
        val licenseUrl = settings?.get("license_url")?.toString()
            ?: run {
                APLogger.error(TAG, "Missing ksm_server_url key")
                return null
            }

        val callback = HttpMediaDrmCallback(licenseUrl, dataSourceFactory)

        // Optional map whose custom_data string, when present, is sent on every key request.
        val extensions = settings["extensions"] as? Map<String, Any>

        extensions?.let { ex ->

            val integrationType = ex["integration"] as String?
            val customData = ex["custom_data"] as String?

            if (customData != null) {
                if (integrationType.isNullOrEmpty()) APLogger.error(
                    TAG,
                    "DRM integration type is missing, but custom_data is present, assuming KeyOS"
                )
                // Added even when no integration type is given; that case is only logged.
                callback.setKeyRequestProperty("customdata", customData)
            }
        }

        val mediaDrm = FrameworkMediaDrm.newInstance(uuid)

        // Multi-session is off, so one DRM session serves the content.
        return DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(uuid, ExoMediaDrm.AppManagedProvider(mediaDrm))
            .setMultiSession(false)
            .build(callback)
    }

    /**
     * Starts the ticker only once; a second call while a subscription is live does nothing.
     */
    private fun startProgressUpdates() {
        if (disposable != null && disposable?.isDisposed == false) {
            return
        }

        // Ticks every second on the main thread, where ExoPlayer must be read. Ticks are dropped
        // while paused, during ads or mid-seek, so the listener only sees content progress during
        // steady playback.
        disposable = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .filter {
                player.isPlaying && !player.isPlayingAd && !isSeeking()
            }
            .subscribe({
                boundListener?.onProgressUpdate(
                    getContentPosition(),
                    getBufferedPosition(),
                    getContentSeekableDuration(),
                    getContentDuration(),
                    isCurrentWindowLive()
                )
            }, { APLogger.error(TAG, "Progress update failed", it) })
    }

    /**
     * Reads the plugin parameter stop_playback_on_task_removal; false when the parameters or the
     * key are missing.
     */
    fun shouldStopOnTaskRemoval(): Boolean {
        val params = QuickBrickPlayerPlugin.getPluginParams()

        // The inner return leaves the function directly with the parsed boolean, so the elvis
        // branch only handles the missing-key case.
        return params?.get("stop_playback_on_task_removal")?.let {
            return StringUtil.booleanValue(it)
        } ?: false
    }

    /**
     * Clears the field before disposing, so startProgressUpdates() sees no running ticker
     * afterwards.
     */
    private fun stopProgressUpdates() {
        disposable?.let {
            disposable = null
            it.dispose()
        }
    }

    /**
     * Binding the same view and listener again is a no-op; binding a new pair first detaches the
     * old view so its listener stops receiving events.
     */
    override fun attach(view: PlayerView, listener: IPlayer.CombinedEventListener) {
        // This check runs on the calling thread, before any switch to the main thread.
        if (this.view == view && this.boundListener == listener) {
            return
        }

        APLogger.debug(TAG, "Attaching player to view")

        verifyMainThread {
            // detach() also goes through verifyMainThread, which runs inline here because this
            // block is already on the main thread.
            this.view?.also {
                detach(it)
            }

            this.view = view
            this.boundListener = listener

            bindPlayer()
        }
    }

    /**
     * Hooks the bound listener and view to the player, tells the track controller, and starts
     * progress ticks; unbindPlayer() undoes these steps.
     */
    private fun bindPlayer() {
        // The bound listener is registered on the player itself, so it receives the standard
        // player callbacks alongside the ones sent by this class.
        boundListener?.also { player.addListener(it) }
        view?.player = player
        view?.also { mediaSessionTracker.attach(it) }
        trackController.onAttached()

        startProgressUpdates()
    }

    /**
     * Set once per prepared source, after the first finished load of live content outside an ad.
     */
    private var initialLiveResetDone = false
    override fun onIsLoadingChanged(isLoading: Boolean) {
        super.onIsLoadingChanged(isLoading)
        // The flag is set even when seekToLiveEdge() does nothing because live seeking is enabled,
        // so the reset is tried only once per source.
        if (!isLoading && isCurrentWindowLive() && !isPlayingAd() && !initialLiveResetDone) {
            APLogger.info(TAG, "Performing initial live position reset")
            seekToLiveEdge()
            initialLiveResetDone = true
        }
    }

    /**
     * Remembers whether playback was requested when a transient audio focus loss suppressed it.
     */
    private var resumeAfterSuppression = false

    /**
     * Any request to play clears the pending resume, since playback no longer needs restoring.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        if (playWhenReady) {
            resumeAfterSuppression = false
        }
    }

    /**
     * Maps the ExoPlayer state to IPlayer.PlayerState and forwards it with playWhenReady; an
     * unknown state code throws.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        this.playbackState = playbackState
        val playerState = when (playbackState) {
            Player.STATE_IDLE -> IPlayer.PlayerState.IDLE
            Player.STATE_BUFFERING -> IPlayer.PlayerState.BUFFERING
            Player.STATE_READY -> IPlayer.PlayerState.READY
            Player.STATE_ENDED -> IPlayer.PlayerState.ENDED
            else -> throw IllegalArgumentException("Unknown state: $playbackState")
        }
        boundListener?.onPlayerStateChanged(player.playWhenReady, playerState)
        // A seek left pending by onPositionDiscontinuity ends on the first state other than
        // buffering.
        if (seeking && Player.STATE_BUFFERING != playbackState) {
            notifySeekProcessed()
        }
    }

    /**
     * The player handles audio focus (see createPlayer), so a short focus loss suppresses
     * playback; when suppression clears, play() resumes only if playback was wanted at the time of
     * the loss.
     */
    override fun onPlaybackSuppressionReasonChanged(reason: Int) {
        super.onPlaybackSuppressionReasonChanged(reason)
        APLogger.info(TAG, "OnPlaybackSuppressionReasonChanged: $reason")
        when (reason) {
            Player.PLAYBACK_SUPPRESSION_REASON_NONE -> {
                if (resumeAfterSuppression) play()
            }

            Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> {
                // Reads this class's playWhenReady property, which returns the player's flag.
                resumeAfterSuppression = playWhenReady
            }
        }
    }

    /**
     * Only the behind-live-window error is handled here: playback jumps to the live edge and the
     * player is prepared again.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW == error.errorCode) {
            player.seekToDefaultPosition()
            player.prepare()
        }
    }

    /**
     * True from a seek discontinuity that arrives while buffering until the seek is reported.
     */
    private var seeking = false

    /**
     * Decides when a seek is done: at once if the player is not buffering, otherwise later in
     * onPlaybackStateChanged.
     */
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Example: a seek that needs no loading arrives with the player ready, so
        // newPosition.positionMs is reported right away.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            if (playbackState == Player.STATE_BUFFERING) {
                seeking = true
            } else {
                notifySeekProcessed(newPosition.positionMs)
            }
        } else if (seeking && player.isPlayingAd) {
            // A non-seek discontinuity while a seek is pending during an ad also ends the seek.
            notifySeekProcessed()
        }
    }

    /**
     * Base time for liveCurrentPosition; -1 until a timeline change or live seek sets it after
     * open().
     */
    private var positionTimestamp = -1L
    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        super.onTimelineChanged(timeline, reason)
        // Each timeline update restarts the elapsed time counted in liveCurrentPosition.
        positionTimestamp = SystemClock.elapsedRealtime()
    }

    /**
     * Called with track state to forward to the bound listener.
     */
    fun onTracksChanged(tracksState: TracksState) {
        boundListener?.onTracksChanged(tracksState)
    }

    /**
     * Resets per-item state, stores and checks the entry, then on the main thread prepares either
     * a stored offline source or a newly built one and starts the media notification if enabled.
     */
    override fun open(entry: Map<String, Any>) {
        setEntry(entry)
        positionTimestamp = -1
        resumeAfterSuppression = false
        seeking = false
        // Must run before the data source factory is created, because it sets the cookie headers
        // the factory reads.
        loadSource()
        // Uses the src recorded by loadSource().
        val uri = Uri.parse(sourceUrl)

        // An offline source is looked up by entry id first and by URI second.
        val cachedSource = entry["id"]
            ?.toString()
            ?.let(OfflineSources::getById)
            ?: OfflineSources.getByUri(uri)

        verifyMainThread {
            // Created here so it picks up the current user agent and headers; a later
            // setUserAgent() call affects only the next open().
            val dataSourceFactory = createHttpDataSourceFactory()

            // An offline source is prepared as is, with no DRM manager and no type detection.
            cachedSource?.also {
                prepareSource(it, dataSourceFactory)
            } ?: run {
                var drmSessionManager: DefaultDrmSessionManager? = null
                val drm = with(EntryHelpers) { entry.getDrm() }

                // Builds a DRM manager only when the entry lists DRM settings; an unknown scheme
                // yields null and the source is built without DRM.
                if (!drm.isNullOrEmpty()) {
                    drmSessionManager = createDrmManager(drm, dataSourceFactory)
                }

                val contentMediaSource =
                    createMediaSource(uri, dataSourceFactory, drmSessionManager)
                prepareSource(contentMediaSource, dataSourceFactory)
            }

            // Does nothing unless now-playing is enabled and no notification manager exists yet.
            startNowPlaying()
        }
    }

    /**
     * Chooses the source factory by checking HLS, then DASH, then progressive, using the URI and
     * the entry's content type; anything else goes to AutoStreamFactory.
     */
    private fun createMediaSource(
        uri: Uri,
        dataSourceFactory: HttpDataSource.Factory,
        drmSessionManager: DefaultDrmSessionManager?
    ): MediaSource {
        // Type comes from the entry's content map and may be null; the detectors then decide from
        // the URI.
        val type = entry?.let { EntryMaps.getMap(it, "content") }?.get("type") as? String
        val uriStr = uri.toString()
        val mediaSourceFactory: MediaSource.Factory = when {
            ContentTypeDetector.isHls(uriStr, type) ->
                HlsMediaSource.Factory(dataSourceFactory)

            ContentTypeDetector.isDash(uriStr, type) -> {
                DashMediaSource.Factory(dataSourceFactory).also {
                    it.setCompositeSequenceableLoaderFactory(CompositeLoaderFactory())
                }
            }

            ContentTypeDetector.isProgressive(uri, type) -> ProgressiveMediaSource.Factory(dataSourceFactory)

            else -> AutoStreamFactory(dataSourceFactory)
        }

        // The same DRM manager is attached whatever factory was chosen.
        drmSessionManager?.also { manager ->
            mediaSourceFactory.setDrmSessionManagerProvider { manager }
        }

        return mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri))
    }

    /**
     * Rewinds by amount ms; ignored during ads and, for live content, unless live seeking is
     * enabled.
     */
    override fun rw(amount: Long) {
        if (player.isPlayingAd) {
            APLogger.debug(TAG, "Seeking during ad, ignored")
        } else if (!player.isCurrentMediaItemLive) {
            // For on-demand content the target is clamped at 0, e.g. position 4000 minus 10000
            // seeks to 0.
            seekTo((player.currentPosition - amount).coerceAtLeast(0L))
        } else {
            if (!liveSeekEnabled) {
                APLogger.warn(TAG, "Seeking on live content with liveSeekEnabled: false, ignoring")
                return
            }

            // For live content rewinding moves further from the edge: an offset of 5000 plus 10000
            // gives 15000 behind, capped at getSeekableDuration().
            seekToLivePosition((liveCurrentPosition + amount).coerceAtMost(getSeekableDuration()))
        }
    }

    /**
     * Widevine is chosen over PlayReady when both keys are present; any other scheme is logged and
     * gives null.
     */
    private fun createDrmManager(
        drm: java.util.HashMap<String, Any>,
        dataSourceFactory: HttpDataSource.Factory
    ) = if (drm.containsKey("widevine")) {
        // The !! assumes the widevine value is a map, as getMap returns it.
        createDrmSessionManager(
            C.WIDEVINE_UUID,
            EntryMaps.getMap(drm, "widevine")!!,
            dataSourceFactory
        )
    } else if (drm.containsKey("playready")) {
        createDrmSessionManager(
            C.PLAYREADY_UUID,
            EntryMaps.getMap(drm, "playready")!!,
            dataSourceFactory
        )
    } else {
        APLogger.error(
            TAG,
            "No known DRM schemes in ${
                drm.keys.joinToString(", ")
            }"
        )
        null
    }

    /**
     * An empty or null id turns subtitles off; any other id selects that track and turns subtitles
     * on.
     */
    override fun selectTextTrackById(trackId: String?) {
        if (trackId.isNullOrEmpty()) {
            // Turning text off is skipped until the track controller has its initial properties.
            if (trackController.isAwaitingInitialProperties()) {
                APLogger.debug(
                    TAG,
                    "Text track off command ignored: initial properties are not yet updated on RN"
                )
            } else {
                enableSubtitles(false)
            }
        } else {
            trackController.selectTextTrack(trackId)
            enableSubtitles(true)
        }
    }

    /**
     * Changes speed only; the PlaybackParameters constructor used here keeps the default pitch.
     */
    override fun setVideoRate(rate: Float) {
        player.setPlaybackParameters(PlaybackParameters(rate))
    }

    /**
     * Starts the player service and the media notification once; later calls return while a
     * manager exists.
     */
    private fun startNowPlaying() {
        if (notificationManager != null) {
            return
        }

        if (!nowPlayingEnabled) {
            return
        }

        // Without a media session no notification is created.
        val session = mediaSession ?: return
        // The same intent starts the service here and stops it when the user dismisses the
        // notification.
        val serviceIntent = Intent(context.applicationContext, PlayerService::class.java)
        // Forwards posted notifications to the external listener set through
        // setNotificationListener().
        val listener = object : PlayerNotificationManager.NotificationListener {
            override fun onNotificationPosted(
                notificationId: Int,
                notification: Notification,
                ongoing: Boolean
            ) {
                this@PlayerExo.notificationListener?.onNotificationPosted(
                    notificationId,
                    notification,
                    ongoing
                )
            }

            override fun onNotificationCancelled(
                notificationId: Int,
                dismissedByUser: Boolean
            ) {
                // Only a user dismissal tears playback down; a programmatic cancel is ignored.
                if (!dismissedByUser) {
                    return
                }

                // Pauses before dropping the notification manager and stopping the service.
                pause()

                NotificationMediaControlsHelper.cancelNotification()
                notificationManager?.setPlayer(null)
                notificationManager = null

                context.stopService(serviceIntent)
            }
        }

        // From Android O onward the service is started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent)
        else context.startService(serviceIntent)

        // This instance is passed as the entry provider for the notification's metadata.
        val manager = NotificationMediaControlsHelper.createNotificationManager(this, context, session, listener)
        manager.setPlayer(player)
        notificationManager = manager
    }

    /**
     * Builds the player with the track controller's selector and 10-second seek increments,
     * connects it to the media session and registers this class as its listener.
     */
    private fun createPlayer(): ExoPlayer {
        // Only logs a warning when called off the main thread; it does not switch threads.
        assertMainThread()
        val player = ExoPlayer.Builder(context, DefaultRenderersFactory(context))
            .setTrackSelector(trackController.getTrackSelector())
            .setSeekBackIncrementMs(10000)
            .setSeekForwardIncrementMs(10000)
            .build()

        // The connector gets the player wrapped by the session tracker and builds metadata from
        // the entry current at each request.
        mediaSession?.also {
            MediaSessionConnector(it)
                .apply {
                    setPlayer(mediaSessionTracker.wrap(player))
                    setMediaMetadataProvider { EntryHelpers.createMediaMetadata(getEntry()) }
                }
        }

        // The true argument makes the player manage audio focus, which drives the suppression
        // handling in onPlaybackSuppressionReasonChanged.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(1)
                .setContentType(3)
                .build(), true
        )

        player.addListener(this)
        // Set while the player is created; prepareSource() later sets it from autoplay for each
        // source.
        player.playWhenReady = true
        // Hands the finished player back to the track controller, which was created before it.
        trackController.setPlayer(player)
        return player
    }

    companion object {
        const val TAG = "PlayerExo"

        /**
         * Logs a warning with the current stack trace when called off the main thread; execution
         * goes on either way.
         */
        fun assertMainThread() {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                APLogger.warn(
                    TAG,
                    "Player api executed not from the Main thread ${Throwable().stackTraceToString()}"
                )
            }
        }

        /**
         * Runs the block at once on the main thread; from another thread it logs and posts the
         * block to the main dispatcher, so it runs later and the caller returns first.
         */
        fun verifyMainThread(block: () -> Unit) {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                assertMainThread()

                GlobalScope.launch(Dispatchers.Main) {
                    block.invoke()
                }
            } else {
                block.invoke()
            }
        }

        /**
         * Creates an active media session that advertises play, pause, previous, fast-forward,
         * rewind, play/pause and seek actions.
         */
        fun createMediaSession(context: Context): MediaSessionCompat {
            val stateBuilder = PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY or
                            PlaybackStateCompat.ACTION_PAUSE or
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                            PlaybackStateCompat.ACTION_FAST_FORWARD or
                            PlaybackStateCompat.ACTION_REWIND or
                            PlaybackStateCompat.ACTION_PLAY_PAUSE or
                            PlaybackStateCompat.ACTION_SEEK_TO
                )

            return MediaSessionCompat(context, "MediaSession").apply {
                setFlags(
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or
                            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                )
                // No media button receiver is set for the session.
                setMediaButtonReceiver(null)
                setPlaybackState(stateBuilder.build())
                isActive = true
            }
        }
    }

    /**
     * Background playback is allowed only off TV, when no video format is playing, and while a
     * media notification manager is active.
     */
    override fun canPlayInBackground(): Boolean =
        !OSUtil.isTv() &&
                player.videoFormat == null &&
                notificationManager != null

    /**
     * Ignores a view that is not the one currently bound, so a stale detach leaves the new binding
     * intact.
     */
    override fun detach(view: PlayerView) {
        verifyMainThread {
            if (view == this.view) {
                APLogger.debug(TAG, "Detaching player from view")
                unbindPlayer()
                this.view = null
                this.boundListener = null
            }
        }
    }

    /**
     * Stops the ticker first, then removes the listener and view links that bindPlayer() set up.
     */
    private fun unbindPlayer() {
        stopProgressUpdates()
        boundListener?.also { player.removeListener(it) }
        view?.also { mediaSessionTracker.detach(it) }
        view?.player = null
    }

    override fun enableAutoAudioTrackSelection(enable: Boolean) {
        trackController.setAutoAudioTrackSelection(enable)
    }

    override fun getAdsUrl(): String? = adsUrl

    override fun getBufferedPosition(): Long = player.bufferedPosition

    override fun getContentDuration(): Long = player.contentDuration

    /**
     * Live content reports an offset behind the live edge instead of a position from the start.
     */
    override fun getContentPosition(): Long = if (!player.isCurrentMediaItemLive) {
        player.contentPosition
    } else {
        liveCurrentPosition
    }

    override fun getCurrentPosition(): Long = if (!player.isCurrentMediaItemLive) {
        player.currentPosition
    } else {
        liveCurrentPosition
    }

    /**
     * Returns the same value as getContentDuration().
     */
    override fun getContentSeekableDuration(): Long = player.contentDuration

    /**
     * Offset in ms behind the live edge, growing with wall time since positionTimestamp and
     * clamped at 0.
     */
    private val liveCurrentPosition: Long
        get() {
            val timeline = Timeline.Window()
            player.currentTimeline.getWindow(0, timeline)
            APLogger.verbose(TAG, "content position: ${player.contentPosition}, current position: ${player.currentPosition}, duration: ${player.duration}, default position: ${timeline.defaultPositionMs}")
            // Example: default position 60000, current position 45000 and 2000 ms elapsed give
            // 60000 - 45000 + 2000 = 17000.
            val timeElapsed = SystemClock.elapsedRealtime() - positionTimestamp
            return (timeline.defaultPositionMs - player.currentPosition + timeElapsed).coerceAtLeast(0L)
        }

    override fun getDuration(): Long = player.duration

    override fun getEntry(): Map<String, Any>? = entry

    override fun getMediaSession(): MediaSessionCompat? = mediaSession

    override fun getMediaSource(): MediaSource? = mediaSource

    override fun getPlayerImpl(): Any = player

    /**
     * Returns 0 during ads and for items that are not seekable, which also caps ff() and live rw()
     * at 0.
     */
    override fun getSeekableDuration(): Long =
        if (!player.isPlayingAd && player.isCurrentMediaItemSeekable) {
            player.contentDuration
        } else {
            0
        }

    override fun getTracksState(): TracksState = trackController.getTracksState()

    override fun getVideoFormat(): Format? {
        return player.videoFormat
    }

    override fun isCurrentWindowLive(): Boolean = player.isCurrentMediaItemLive

    override fun isPlaying(): Boolean = player.isPlaying

    override fun isPlayingAd(): Boolean = player.isPlayingAd

    override fun isSeeking(): Boolean = seeking

    fun setNotificationListener(listener: PlayerNotificationManager.NotificationListener) {
        this.notificationListener = listener
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {}

    /**
     * Only clears playWhenReady; the player stays prepared at its current position.
     */
    override fun pause() = verifyMainThread {
        player.playWhenReady = false
    }

    /**
     * With live catch-up on, play first jumps live content to the edge, but only while live
     * seeking is disabled.
     */
    override fun play() = verifyMainThread {
        if (liveCatchUpEnabled) seekToLiveEdge()
        player.playWhenReady = true
    }

    /**
     * Stops ticks, removes the console commands and the notification, then releases the player and
     * session; the player cannot be used after this.
     */
    override fun release() = verifyMainThread {
        stopProgressUpdates()
        ConsoleCommands.registry.unregister(consoleCommands)
        NotificationMediaControlsHelper.cancelNotification()
        notificationManager = null
        player.release()
        mediaSession?.release()
    }

    /**
     * On-demand seeks go to the absolute position; for live content position is an offset behind
     * the edge and needs live seeking enabled; seeks during ads are ignored.
     */
    override fun seekTo(position: Long) = verifyMainThread {
        APLogger.debug(TAG, "Seeking to $position")
        if (player.isPlayingAd) {
            APLogger.debug(TAG, "Seeking during ad, ignored")
        } else if (!player.isCurrentMediaItemLive) {
            notifySeekStarted(position)
            player.seekTo(position)
        } else {
            if (!liveSeekEnabled) {
                APLogger.warn(TAG, "Seeking on live content with liveSeekEnabled: false, ignoring")
                return@verifyMainThread
            }

            // Reports seek start only when the offset is non-zero; an offset of 0 jumps to the
            // default position without that report.
            seekToLivePosition(position)
        }
    }

    override fun selectAudioTrackById(trackId: String) {
        trackController.selectAudioTrack(trackId)
    }

    override fun selectVideoTrackById(trackId: String?) {
        trackController.selectVideoTrack(trackId)
    }

    override fun setAudioLanguage(language: String?) {
        trackController.setAudioLanguage(language)
    }

    /**
     * Takes effect on the next prepared source, not on the current one.
     */
    override fun setAutoplay(autoplay: Boolean) {
        this.autoplay = autoplay
    }

    /**
     * Mutes by setting volume to 0 and unmutes to full volume 1, so an earlier volume level is not
     * kept.
     */
    override fun setMuted(isMuted: Boolean) {
        player.setVolume(if (isMuted) 0f else 1f)
    }

    override var playWhenReady: Boolean
        get() = player.playWhenReady
        set(playWhenReady) {
            // Routes through play() and pause(), so setting true can trigger the live-edge jump.
            if (playWhenReady) {
                play()
            } else {
                pause()
            }
        }

    override fun setTextLanguage(language: String?) {
        trackController.setTextLanguage(language)
    }

    override fun setUserAgent(userAgent: String) {
        this.userAgent = userAgent
    }

    /**
     * Pauses, rewinds to 0 and removes the notification and service; the source stays prepared.
     */
    override fun stop() = verifyMainThread {
        player.playWhenReady = false
        seeking = false
        player.seekTo(0)

        NotificationMediaControlsHelper.cancelNotification()
        notificationManager?.setPlayer(null)
        notificationManager = null
        context.stopService(Intent(context, PlayerService::class.java))
    }

    /**
     * Off by default, so live content stays at the edge until live seeking is enabled.
     */
    private var liveSeekEnabled = false

    /**
     * Turning catch-up on jumps to the live edge at once, subject to the same live-seeking check.
     */
    override fun enableLiveCatchUp(enabled: Boolean) {
        liveCatchUpEnabled = enabled
        if (liveCatchUpEnabled) seekToLiveEdge()
    }

    /**
     * Disabling live seeking returns live content to the live edge right away.
     */
    override fun enableLiveSeeking(enabled: Boolean) {
        liveSeekEnabled = enabled
        if (!liveSeekEnabled) seekToLiveEdge()
    }

    /**
     * Enabling starts the notification only when none exists; disabling removes an existing one
     * and stops the service.
     */
    override fun enableNowPlaying(enabled: Boolean) {
        nowPlayingEnabled = enabled
        if (enabled) {
            if (notificationManager == null) startNowPlaying()
        } else if (notificationManager != null) {
            NotificationMediaControlsHelper.cancelNotification()
            notificationManager?.setPlayer(null)
            notificationManager = null
            context.stopService(Intent(context, PlayerService::class.java))
        }
    }

    /**
     * INVISIBLE hides subtitles but keeps the subtitle view's layout space.
     */
    override fun enableSubtitles(enabled: Boolean) {
        trackController.setSubtitlesEnabled(enabled)
        this.view?.subtitleView?.visibility =
            if (enabled) FrameLayout.VISIBLE else FrameLayout.INVISIBLE
    }

    /**
     * Mirror of rw(): forward on on-demand content, toward the live edge on live content.
     */
    override fun ff(amount: Long) {
        if (player.isPlayingAd) {
            APLogger.debug(TAG, "Seeking during ad, ignored")
        } else if (!player.isCurrentMediaItemLive) {
            // Clamped at the seekable duration, e.g. 55000 + 10000 with a 60000 ms item seeks to
            // 60000.
            seekTo((player.currentPosition + amount).coerceAtMost(getSeekableDuration()))
        } else {
            if (!liveSeekEnabled) {
                APLogger.warn(TAG, "Seeking on live content with liveSeekEnabled: false, ignoring")
                return
            }

            // For live content fast-forward shrinks the offset, e.g. 15000 - 10000 gives 5000
            // behind the edge, never below 0.
            seekToLivePosition((liveCurrentPosition - amount).coerceAtLeast(0L))
        }
    }

    /**
     * Builds a factory with the current user agent, the shared bandwidth meter as transfer
     * listener and, when present, the cookie headers.
     */
    private fun createHttpDataSourceFactory(): HttpDataSource.Factory {
        return DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setTransferListener(bandwidthMeter)
            .also {
                // The headers are copied into a new map before being set as default request
                // properties.
                requestHeaders?.let { h ->
                    it.setDefaultRequestProperties(h.entries.map { (key, value) ->
                        key to value
                    }.toMap())
                }
            }
    }

    /**
     * Merges the content source with one source per usable text track, keeping the content source
     * first; returns the content source unchanged when the entry has no text tracks or none can be
     * built.
     */
    private fun mergeSubtitleSources(
        source: MediaSource,
        dataSourceFactory: HttpDataSource.Factory
    ) = with(EntryHelpers) { entry!!.getTextTracks() }?.run {
        // An empty text track list leaves the source as is.
        if (isEmpty()) {
            source
        } else {
            map {
                SubtitleSourceFactory.createSubtitleSource(it, dataSourceFactory)
            }
                .filterNotNull()
                .toMutableList()
                .run {
                    // Every track may have been dropped as null, so the list is checked again.
                    if (isEmpty()) {
                        source
                    } else {
                        // The content source goes at index 0, ahead of the subtitle sources.
                        add(0, source)

                        MergingMediaSource(*toTypedArray())
                    }
                }
        }
    } ?: source

    /**
     * Only stores the entry; open() calls it and then checks the entry in loadSource().
     */
    fun setEntry(entry: Map<String, Any>?) {
        this.entry = entry
    }
}
