/*
 * Adapts a Kaltura player (OVP, OTT or basic, fixed at construction) to the IPlayer interface:
 * caller commands become player calls, and player and ad events become calls on one bound
 * listener. The player is created in init and follows the context's lifecycle when the context has
 * one. open parses an entry into playableData, and the media loads at once if a listener is
 * already bound, or later in attach, so either call order works. Each load resets entryLoaded; the
 * first READY state sets it again, reapplies the stored volume and resize mode, and acts on the
 * last play or pause request. release, also run by detach, destroys and nulls the player, after
 * which most calls do nothing and attach throws.
 */
package com.calletro.kalturaplugin.kaltura

import android.content.Context
import android.widget.RelativeLayout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent

import com.calletro.kalturaplugin.KalturaPlayerPlugin
import com.calletro.kalturaplugin.api.IPlayer
import com.calletro.kalturaplugin.api.PlayerTracksState
import com.calletro.kalturaplugin.api.VideoPlayerEvent
import com.calletro.kalturaplugin.kaltura.config.KalturaInitOptionsBuilder
import com.calletro.kalturaplugin.kaltura.config.KalturaMediaBuilder
import com.calletro.kalturaplugin.kaltura.config.ParsedPlayableData
import com.calletro.kalturaplugin.kaltura.config.PlayableDataParser
import com.calletro.kalturaplugin.kaltura.tracks.TrackHelper
import com.calletro.kalturaplugin.kaltura.utility.PlayerViewManualFitResizer
import com.calletro.kalturaplugin.youbora.YouboraHelper
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.kaltura.android.exoplayer2.Format
import com.kaltura.android.exoplayer2.source.MediaSource
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PKMediaEntry
import com.kaltura.playkit.PlayerEvent
import com.kaltura.playkit.PlayerState
import com.kaltura.playkit.player.PKAspectRatioResizeMode
import com.kaltura.playkit.player.PKPlayerErrorType
import com.kaltura.playkit.plugins.ads.AdEvent
import com.kaltura.playkit.plugins.ads.AdInfo
import com.kaltura.tvplayer.KalturaBasicPlayer
import com.kaltura.tvplayer.KalturaOttPlayer
import com.kaltura.tvplayer.KalturaOvpPlayer
import com.kaltura.tvplayer.KalturaPlayer

import java.io.PrintWriter
import java.io.StringWriter

import com.kaltura.playkit.player.PKTracks

/**
 * [IPlayer] implementation that wraps Kaltura's [KalturaPlayer] and handles all its lifecycle.
 */
internal class PlayerKaltura(private val context: Context,
                             partnerId: Int,
                             private val isAutoFitEnabled: Boolean,
                             private val type: KalturaPlayer.Type) : IPlayer, LifecycleObserver {

    /**
     * Set by attach and cleared by detach. Every player and ad event handler forwards through it,
     * so events that arrive while it is null are dropped.
     */
    private var boundListener: IPlayer.CombinedEventListener? = null
    /**
     * Parsed form of the last entry given to open. It is kept so attach can load it when open ran
     * before any listener was bound.
     */
    private var playableData: ParsedPlayableData? = null
    /**
     * The caller's last play or pause request, true by default. The state listener reads it at the
     * first READY to decide between play and pause.
     */
    private var playWhenReadyRequested = true
    /**
     * Reset to false by every loadMedia and set by the first READY afterwards. While it is false,
     * play only records the request, and isReady returns false.
     */
    private var entryLoaded = false
    /**
     * The ad whose details go with ad callbacks. It is set on ad start and cleared on completion,
     * on error and on each new media load.
     */
    private var currentAdInfo: AdInfo? = null
    private var resizeMode: IPlayer.ResizeMode? = null
    /**
     * Tracks from the latest tracksAvailable event. It stays null until the first one arrives, so
     * track and language selection changes nothing before then.
     */
    private var trackInfo: PKTracks? = null
    /**
     * Index into trackInfo's audio tracks. It starts at the player's default track and is updated
     * from audioTrackChanged, where -1 means the track was not found.
     */
    private var audioTrackIndex = 0
    /**
     * Index into trackInfo's text tracks. -1 stands for subtitles off, and selecting the "none"
     * track also gives -1.
     */
    private var textTrackIndex = -1
    /**
     * Stays null until setMuted is called, then holds 0 or 1. reapplySettings pushes it to the
     * player again after a load and on each play.
     */
    private var volume: Float? = null
    /**
     * Requested languages kept across loads. Each tracksAvailable event applies them again through
     * setAudioLanguage and setTextLanguage.
     */
    private var textLanguage: String? = null
    private var audioLanguage: String? = null

    /**
     * Simple step duration for fast-forward/rewind actions (in video milliseconds)
     */
    override var seekStep = 10000L

    /**
     * Null after release. Most members guard it with ?., but attach and loadMedia use !!, so they
     * need a live player.
     */
    private var player: KalturaPlayer? = null

    init {
        // The options are built from the partner id and auto-fit flag. The ks is a session token
        // and stays out of the log.
        val options = KalturaInitOptionsBuilder().build(partnerId, isAutoFitEnabled)
        APLogger.getLogger().debug(TAG, "Initializing Kaltura", mapOf("type" to type))
        // The `when` covers all three types, so exactly one factory runs. The same type later
        // decides whether loadMedia plays a direct URL or asks a backend.
        player = when (type) {
            KalturaPlayer.Type.ovp -> KalturaOvpPlayer.create(context, options)
            KalturaPlayer.Type.ott -> KalturaOttPlayer.create(context, options)
            KalturaPlayer.Type.basic -> KalturaBasicPlayer.create(context, options)
        }
        player?.run {
            setPlayerView(-1, -1) // Default layout params for player view
            isAutoPlay = true
        }

        // A lifecycle exists only when the context is a LifecycleOwner. Otherwise no pause or
        // resume is ever forwarded to the player.
        val lifecycle = getLifecycle()
        lifecycle?.run {
            addObserver(this@PlayerKaltura)
            // When the owner is already resumed at construction, the player is told so right away.
            if (currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                player?.onApplicationResumed()
            }
        }
    }

    private var entry: Map<String, Any>? = null
    override fun getEntry() = entry
    override fun getAdsUrl(): String? = null
    /**
     * Live streams report 0, so callers get no seekable range. Other content reports the full
     * duration.
     */
    override fun getSeekableDuration(): Long = if (player?.isLive == true) 0L else getDuration()
    override fun getVideoFormat(): Format? = null
    override fun getPlayerImpl(): Any? = player
    override fun getMediaSource(): MediaSource? = null
    override fun isCurrentWindowLive(): Boolean = player?.isLive == true
    override fun isReady() = player != null && entryLoaded
    /**
     * Built anew on each call from trackInfo and the two indices. It returns null until the first
     * tracksAvailable event.
     */
    override fun getTracksState(): PlayerTracksState? = trackInfo?.let { TrackHelper.mapTracksInfo(it, audioTrackIndex, textTrackIndex) }

    override fun isPlaying(): Boolean {
            val player = player ?: return false
            // While an ad is displayed, the ad controller's state replaces content playback, so a
            // paused ad counts as not playing.
            return if (isPlayingAd()) player.adController.isAdPlaying() else player.isPlaying
        }

    override fun isPlayingAd(): Boolean = player?.adController?.isAdDisplayed == true

    override fun canPlayInBackground() = false
    override fun enableAutoAudioTrackSelection(enable: Boolean) {
        APLogger.error(TAG, "Not yet implemented")
    }

    override fun enableNowPlaying(enable: Boolean) {
        APLogger.error(TAG, "Background playback is not supported")
    }

    /**
     * On, the text track of the chosen language, else the first one; off, the "none" track.
     */
    override fun enableSubtitles(enable: Boolean) {
        // Turning subtitles off goes through selectTextTrackById(null), which picks the "none"
        // track.
        if (!enable) return selectTextTrackById(null)
        // Example: with textLanguage "fr" and tracks none, en and fr, fr is chosen. With
        // textLanguage null or not found, en is chosen as the first track that is not "none".
        trackInfo?.textTracks?.run { firstOrNull { it.language == textLanguage } ?: firstOrNull { it.language != "none" } }
            ?.let { player?.changeTrack(it.uniqueId) }
    }

    override fun selectAudioTrackById(trackId: String) {
        player?.changeTrack(trackId)
    }

    override fun selectTextTrackById(trackId: String?) {
        player?.run {
            if (trackId == null) {
                // Select the "none" text track to turn subtitles off
                trackInfo?.let { info ->
                    info.textTracks.firstOrNull { textTrack ->
                        textTrack.language == "none"
                    }?.let { changeTrack(it.uniqueId) }
                }
            } else {
                // The id is a PKTracks uniqueId. The textTrackChanged event then updates
                // textTrackIndex and notifies the listener.
                changeTrack(trackId)
            }
        }
    }

    override fun selectVideoTrackById(trackId: String?) {
        // A null id is ignored, and the current video track stays.
        trackId?.let { player?.changeTrack(it) }
    }

    /**
     * The language is kept and chosen again whenever new tracks become available; none chosen
     * leaves the player's own choice.
     */
    override fun setAudioLanguage(audioLanguage: String?) {
        this.audioLanguage = audioLanguage
        // The language is stored even when nothing matches or trackInfo is null. A null language
        // matches no track, so the current track stays.
        trackInfo?.audioTracks?.firstOrNull { audioLanguage != null && it.language == audioLanguage }?.let { player?.changeTrack(it.uniqueId) }
    }

    override fun setAutoplay(autoplay: Boolean) {
        player?.isAutoPlay = autoplay
    }

    override fun setMuted(mute: Boolean) {
        // Stored so reapplySettings can set it again after the entry loads and on each play.
        volume = if (mute) 0F else 1F
        // volume was set just above, so the 1F fallback is never used here.
        player?.volume = volume ?: 1F
    }

    /**
     * Works like setAudioLanguage, but for text tracks: the value is stored first and reapplied on
     * later tracksAvailable events.
     */
    override fun setTextLanguage(textLanguage: String?) {
        this.textLanguage = textLanguage
        trackInfo?.textTracks?.firstOrNull { textLanguage != null && it.language == textLanguage }?.let { player?.changeTrack(it.uniqueId) }
    }

    override fun setVideoRate(rate: Float) {
        player?.playbackRate = rate
    }

    override fun getBufferedPosition(): Long = player?.bufferedPosition ?: 0L
    /**
     * Content position and current position both read the player's currentPosition and give 0
     * after release.
     */
    override fun getContentPosition() = player?.currentPosition ?: 0L

    override fun getCurrentPosition() = player?.currentPosition ?: 0L

    override fun getDuration() = player?.duration ?: 0L

    override fun getPlayWhenReady(): Boolean = playWhenReadyRequested

    /**
     * Records the request and delegates. Before the entry is loaded, play starts nothing, and the
     * state listener acts on the request at the first READY.
     */
    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (playWhenReady) {
            playWhenReadyRequested = true
            play()
        } else {
            playWhenReadyRequested = false
            pause()
        }
    }

    override fun setResizeMode(resizeMode: IPlayer.ResizeMode) {
        // Stored so reapplySettings can set it again after each load and on each play.
        this.resizeMode = resizeMode
        player?.updateSurfaceAspectRatioResizeMode(
                when (resizeMode) {
                    IPlayer.ResizeMode.fit -> PKAspectRatioResizeMode.fit
                    IPlayer.ResizeMode.fixedWidth -> PKAspectRatioResizeMode.fixedWidth
                    IPlayer.ResizeMode.fixedHeight -> PKAspectRatioResizeMode.fixedHeight
                    IPlayer.ResizeMode.fill -> PKAspectRatioResizeMode.fill
                    IPlayer.ResizeMode.zoom -> PKAspectRatioResizeMode.zoom
                })
    }

    override fun ff(millis: Long) {
        // The inner seekTo is the player's own, so this skips the live check in this class's
        // seekTo. Example: at 55000 with a 10000 step and a 60000 duration, it seeks to 60000.
        player?.run { seekTo((currentPosition + millis).coerceAtMost(duration)) }
    }

    override fun rw(millis: Long) {
        // Clamped at zero. Example: at 4000 with a 10000 step, it seeks to 0.
        player?.run { seekTo((currentPosition - millis).coerceAtLeast(0L)) }
    }

    override fun seekTo(position: Long) {
        // Live content is refused here with only a warning. ff and rw call the player directly and
        // do not pass through this check.
        if (player?.isLive == true) {
            APLogger.warn(TAG, "Seeking live content not currently supported")
            return
        }
        APLogger.debug(TAG, "Seek to $position from API")
        player?.seekTo(position)
    }

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onApplicationPause() = player?.onApplicationPaused()

    @Suppress("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() = player?.onApplicationResumed()

    override fun attach(view: RelativeLayout, eventListener: IPlayer.CombinedEventListener) {
        boundListener = eventListener
        // player!! throws if attach runs after release or detach. The view is added before any
        // event listener is registered.
        view.addView(player!!.playerView)
        addPlayerEventsListener()
        addPlayerStateListener()
        addAdsEventsListener()
        // With auto-fit off, a manual resizer sizes the player view once the view has rendered.
        if (!isAutoFitEnabled) {
            PlayerViewManualFitResizer().addViewRenderedListener(view, player!!)
        }
        // Covers the open-then-attach order. If open runs with a listener already bound, it loads
        // the media itself.
        playableData?.run(::loadMedia)
    }

    override fun detach() {
        // The player is destroyed here, so this instance cannot be attached again.
        release()
        boundListener = null
    }

    override fun open(entry: Map<String, Any>) {
        this.entry = entry

        // apply stores the parsed data on the field before any loading happens.
        val playableData = PlayableDataParser.parse(entry).apply {
            this@PlayerKaltura.playableData = this
        }

        player?.apply {
            // With no listener bound, the data only waits in playableData until attach loads it.
            boundListener?.let {
                loadMedia(playableData!!)
                // Entry-specific config is applied to the player after loadMedia has started.
                KalturaInitOptionsBuilder().updateConfig(this, entry)
            }
        }
    }

    override fun pause() {
        APLogger.debug(TAG, "Pause requested from API")
        playWhenReadyRequested = false
        player?.pause()
    }

    override fun play() {
        APLogger.debug(TAG, "Play requested from API")
        playWhenReadyRequested = true

        // Before the first READY, only the request is recorded, and the state listener plays then
        // if autoplay is off.
        if (entryLoaded) {
            reapplySettings()
            player?.play()
        }
    }

    override fun release() {
        // Listeners registered under this object are removed first. The player is then stopped,
        // destroyed and nulled, so later calls hit the null guards.
        player?.run {
            removeListeners(this@PlayerKaltura)
            stop()
            destroy()
            player = null
        }
        // Runs even when the player is already null.
        getLifecycle()?.removeObserver(this)
    }

    override fun stop() {
        APLogger.debug(TAG, "Stop requested from API")
        // Stop also clears the play request, so a later first READY pauses instead of playing.
        playWhenReadyRequested = false
        player?.stop()
    }

    private fun addAdsEventsListener() {
        player?.run {
            // Every ad listener uses this object as its group, so release removes them all with
            // one call.
            addListener(this@PlayerKaltura, AdEvent.started) { event ->
                currentAdInfo = event.adInfo
                APLogger.debug(TAG, "PlayerEvent AD_STARTED")
                // currentAdInfo.toMap() gives an empty map when no ad info is set.
                boundListener?.onAdEvent(VideoPlayerEvent.onAdBegin, currentAdInfo.toMap())
            }
            addListener(this@PlayerKaltura, AdEvent.contentResumeRequested) {
                APLogger.debug(TAG, "PlayerEvent ADS_PLAYBACK_ENDED")
                boundListener?.onContentResumed()
            }
            addListener(this@PlayerKaltura, AdEvent.contentPauseRequested) {
                APLogger.debug(TAG, "PlayerEvent AD_CONTENT_PAUSE_REQUESTED")
            }
            addListener(this@PlayerKaltura, AdEvent.adPlaybackInfoUpdated) { event ->
                APLogger.debug(TAG, "PlayerEvent AD_PLAYBACK_INFO_UPDATED ${event.width}/${event.height}/${event.bitrate}")
            }
            addListener(this@PlayerKaltura, AdEvent.skippableStateChanged) {
                APLogger.debug(TAG, "PlayerEvent SKIPPABLE_STATE_CHANGED")
            }
            addListener(this@PlayerKaltura, AdEvent.adRequested) { event ->
                APLogger.debug(TAG, "PlayerEvent AD_REQUESTED adtag = ${event.adTagUrl}")
            }
            addListener(this@PlayerKaltura, AdEvent.playHeadChanged) {
            }
            addListener(this@PlayerKaltura, AdEvent.adBreakStarted) {
                APLogger.debug(TAG, "PlayerEvent AD_BREAK_STARTED")
                boundListener?.onAdEvent(VideoPlayerEvent.onAdBreakBegin, mapOf())
            }
            addListener(this@PlayerKaltura, AdEvent.adBreakEnded) {
                APLogger.debug(TAG, "PlayerEvent AD_BREAK_ENDED")
                boundListener?.onAdEvent(VideoPlayerEvent.onAdBreakEnd, mapOf())
            }
            addListener(this@PlayerKaltura, AdEvent.loaded) { event ->
                APLogger.debug(TAG, "PlayerEvent AD_LOADED ${event.adInfo.adIndexInPod}/${event.adInfo.totalAdsInPod}")
            }
            addListener(this@PlayerKaltura, AdEvent.resumed) {
                APLogger.debug(TAG, "PlayerEvent AD_RESUMED")
                // Ad resume and pause are reported as play and pause state changes with false as
                // the second argument. Content playing passes true instead.
                boundListener?.onKalturaStateChanged(PlayerEvent.play, false)
            }
            addListener(this@PlayerKaltura, AdEvent.paused) {
                APLogger.debug(TAG, "PlayerEvent AD_PAUSED")
                boundListener?.onKalturaStateChanged(PlayerEvent.pause, false)
            }
            addListener(this@PlayerKaltura, AdEvent.skipped) {
                APLogger.debug(TAG, "PlayerEvent AD_SKIPPED")
                boundListener?.onAdEvent(VideoPlayerEvent.onAdSkipped, currentAdInfo.toMap())
                // While an ad is still displayed after the skip, report a play state unless the ad controller reports true
                if (adController?.isAdDisplayed == true && adController?.isAdPlaying() != true) {
                    boundListener?.onKalturaStateChanged(PlayerEvent.play, false)
                }
            }
            addListener(this@PlayerKaltura, AdEvent.allAdsCompleted) { APLogger.debug(TAG, "PlayerEvent AD_ALL_ADS_COMPLETED") }
            addListener(this@PlayerKaltura, AdEvent.completed) {
                APLogger.debug(TAG, "PlayerEvent AD_COMPLETED")
                boundListener?.onAdEvent(VideoPlayerEvent.onAdEnd, currentAdInfo.toMap())
                // Cleared so callbacks before the next ad start carry an empty map.
                currentAdInfo = null
            }
            addListener(this@PlayerKaltura, AdEvent.firstQuartile) { APLogger.debug(TAG, "PlayerEvent FIRST_QUARTILE") }
            addListener(this@PlayerKaltura, AdEvent.midpoint) { APLogger.debug(TAG, "PlayerEvent MIDPOINT") }
            addListener(this@PlayerKaltura, AdEvent.thirdQuartile) { APLogger.debug(TAG, "PlayerEvent THIRD_QUARTILE") }

            addListener(this@PlayerKaltura, AdEvent.adClickedEvent) { event ->
                APLogger.debug(TAG, "PlayerEvent AD_CLICKED url = ${event.clickThruUrl}")
                boundListener?.onAdEvent(VideoPlayerEvent.onAdClicked, currentAdInfo.toMap() + mapOf("url" to event.clickThruUrl))
            }
            addListener(this@PlayerKaltura, AdEvent.tapped) {
                APLogger.debug(TAG, "PlayerEvent AD_TAPPED")
                boundListener?.onAdEvent(VideoPlayerEvent.onAdTapped, currentAdInfo.toMap())
            }
            addListener(this@PlayerKaltura, AdEvent.error) { event ->
                val info = currentAdInfo.toMap() + mapOf("error" to event.error.errorType.name, "message" to (event.error.message
                        ?: "null"))
                APLogger.getLogger().error(TAG, "PlayerEvent AD_ERROR: ${event.error.errorType.name} ${event.error.message}", event.error.exception, info)
                boundListener?.onAdEvent(VideoPlayerEvent.onAdError, info)
                currentAdInfo = null
            }
        }
    }

    private fun addPlayerEventsListener() {
        player?.run {
            // Listen to all sorts of events
            addListener(this@PlayerKaltura, PlayerEvent.tracksAvailable) { event ->
                APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
                trackInfo = event.tracksInfo.apply {
                    // Each new track set resets the audio index to the player's default and turns
                    // text off (-1).
                    audioTrackIndex = defaultAudioTrackIndex
                    textTrackIndex = -1
                }
                // getTracksState() is non-null here because trackInfo was just assigned.
                boundListener?.takeIf { it != null }?.onTracksChanged(getTracksState()!!)
                // Stored languages are applied again. A matching track triggers changeTrack, whose
                // change events update the indices and notify the listener again.
                setAudioLanguage(audioLanguage)
                setTextLanguage(textLanguage)
            }
            addListener(this@PlayerKaltura, PlayerEvent.audioTrackChanged) { event ->
                APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
                trackInfo?.run {
                    // indexOf returns -1 when the new track is not in the current list.
                    audioTrackIndex = audioTracks.indexOf(event.newTrack)
                    getTracksState()?.run { boundListener?.onTracksChanged(this) }
                }
            }
            addListener(this@PlayerKaltura, PlayerEvent.textTrackChanged) { event ->
                APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
                trackInfo?.run {
                    // A null track and the "none" track both map to -1, the same as subtitles off.
                    textTrackIndex = if (event.newTrack == null || event.newTrack.language == "none") {
                        -1
                    } else {
                        textTracks.indexOf(event.newTrack)
                    }
                    getTracksState()?.run { boundListener?.onTracksChanged(this) }
                }
            }
            addListener(this@PlayerKaltura, PlayerEvent.canPlay) { event ->
                APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
                boundListener?.onKalturaStateChanged(PlayerEvent.canPlay)
            }

            addListener(this@PlayerKaltura, PlayerEvent.ended) { event ->
                APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
                boundListener?.onKalturaStateChanged(PlayerEvent.ended, false)
            }
            addListener(this@PlayerKaltura, PlayerEvent.playing) { event ->
                APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
                boundListener?.onKalturaStateChanged(PlayerEvent.play, true)
            }
            addListener(this@PlayerKaltura, PlayerEvent.play) { event ->
                APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
            }
            addListener(this@PlayerKaltura, PlayerEvent.pause) { event ->
                APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
                // The pause is dropped while an ad plays or content still reports playing, so an
                // ad break is not reported as a user pause.
                val shouldIgnoreEvent = adController?.isAdPlaying() == true
                if (isPlaying || shouldIgnoreEvent) {
                    APLogger.debug(TAG, "PlayerEvent ${event.eventType()} is not sent to RN since it was most likely caused by ad break")
                } else {
                    boundListener?.onKalturaStateChanged(PlayerEvent.pause, false)
                }
            }
            // Buffering is reported from READY and BUFFERING only. The stateChanged listener in
            // addPlayerStateListener also receives each of these events.
            addListener(this@PlayerKaltura, PlayerEvent.stateChanged) { event ->
                when (event.newState) {
                    PlayerState.READY -> boundListener?.onBuffer(false)
                    PlayerState.BUFFERING -> boundListener?.onBuffer(true)
                    else -> {}
                }
            }

            addListener(this@PlayerKaltura, PlayerEvent.seeking) { event ->
                APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
                boundListener?.onSeek(event.currentPosition, event.targetPosition, getDuration(), getSeekableDuration(), isLive)
            }
            addListener(this@PlayerKaltura, PlayerEvent.seeked) { event ->
                APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
                boundListener?.onSeekCompleted(currentPosition, getDuration(), getSeekableDuration(), isLive)
            }
            addListener(this@PlayerKaltura, PlayerEvent.playbackRateChanged) { event ->
                APLogger.debug(TAG, "PlayerEvent ${event.eventType()}")
                boundListener?.onPlaybackRateChange(event.rate)
            }
            addListener(this@PlayerKaltura, PlayerEvent.error) { event ->
                APLogger.error(TAG, "Error PlayerEvent ${event.error.message} isFatal = ${event.error.isFatal} Kaltura error category: ${event.error.errorCategory.name} Exception message: ${(event.error.exception?.message)} StackTrace: ${event.error.exception?.getStackTraceAsString()}", event.error.exception)
                // Non-fatal errors are only logged and never reach the listener.
                if (event.error.isFatal) {
                    boundListener?.onKalturaError(event.error)
                }
            }

            addListener(this@PlayerKaltura, PlayerEvent.playbackInfoUpdated) { event ->
                APLogger.debug(TAG, "PlayerEvent ${event.eventType()}: ${event.playbackInfo}")
                // The playback info values are narrowed with toInt before being passed on.
                boundListener?.onQualityChange(IPlayer.QualityInfo(event.playbackInfo.videoWidth.toInt(), event.playbackInfo.videoHeight.toInt(), event.playbackInfo.videoBitrate.toInt(), event.playbackInfo.audioBitrate.toInt(), event.playbackInfo.videoThroughput.toInt()))
            }

            // The player receiver is passed on once all player event listeners are in place.
            YouboraHelper.subscribeToYouboraReportEvent(this)
        }
    }

    private fun addPlayerStateListener() {
        player?.addListener(this, PlayerEvent.stateChanged) { event ->
            APLogger.debug(TAG, "State changed from ${event.oldState} to ${event.newState}")
            // Only the first READY after each loadMedia counts. Later READY states after buffering
            // only reach onBuffer.
            if (event.newState == PlayerState.READY && !entryLoaded) {
                entryLoaded = true
                // Volume and resize mode are reapplied once the entry is loaded
                reapplySettings()
                player?.run {
                    when {
                        // With autoplay on, the player starts by itself, so play is called only
                        // when autoplay is off. A pause request always pauses.
                        playWhenReadyRequested && !isAutoPlay -> play()
                        !playWhenReadyRequested -> pause()
                    }
                }
            }
        }
    }

    /**
     * The safe cast gives null when the context is not a LifecycleOwner.
     */
    private fun getLifecycle(): Lifecycle? = (context as? LifecycleOwner)?.lifecycle

    private fun loadMedia(playableData: ParsedPlayableData) {
        // KalturaMediaBuilder is an object. also configures it with the live player and this data,
        // then keeps it as builder.
        val builder = KalturaMediaBuilder.also { it.configure(player!!, playableData) }
        // Both are reset so the new entry waits for its own READY and ad callbacks start empty.
        currentAdInfo = null
        entryLoaded = false

        // Without a playable source url the media is requested from the OTT/OVP backend
        if (playableData.sources.isNullOrEmpty() || playableData.sources!!.first().url?.isNullOrEmpty() != false) {
            when (type) {
                // The basic player has no backend to ask, so nothing loads and the listener gets
                // no error.
                KalturaPlayer.Type.basic -> APLogger.error(TAG, "Missing media url passed to basic (non OTT/OVP) player")
                KalturaPlayer.Type.ott -> player?.loadMedia(builder.buildOttMediaOptions(playableData)) { _, _, loadError ->
                    if (loadError != null) {
                        APLogger.error(TAG, "Failed to open entry ${playableData.entryId} ${loadError.message}")
                        boundListener?.onKalturaError(PKError(PKPlayerErrorType.SOURCE_ERROR, loadError.message, null))
                    } else {
                        if (player != null) {
                            APLogger.debug(TAG, "Loaded entry ${playableData.entryId}")
                        }
                    }
                }
                KalturaPlayer.Type.ovp -> player?.loadMedia(builder.buildOvpMediaOptions(playableData)) { _, _, loadError ->
                    if (loadError != null) {
                        APLogger.error(TAG, "Failed to open entry ${playableData.entryId} ${loadError.message}")
                        boundListener?.onKalturaError(PKError(PKPlayerErrorType.SOURCE_ERROR, loadError.message, null))
                    } else {
                        if (player != null) {
                            APLogger.debug(TAG, "Loaded entry ${playableData.entryId}")
                        }
                    }
                }
            }
        } else {
            // The start position is applied only on the direct media-entry path and is converted
            // to Long, before the media, which the player prepares at once. The OTT and OVP paths
            // leave the start position to the media options builder.
            playableData.startPosition?.run { player?.setStartPosition(toLong()) }
            setMediaEntry(builder.buildMediaEntry(playableData))
        }
    }

    private fun reapplySettings() {
        // Only values the caller has set are reapplied. While they are null, the player keeps its
        // own settings.
        volume?.run { player?.volume = toFloat() }
        // setResizeMode stores the same value again and maps it to the player's resize mode.
        resizeMode?.run(::setResizeMode)
    }

    private fun setMediaEntry(mediaEntry: PKMediaEntry) {
        player?.setMedia(mediaEntry)
    }

    /**
     * A null receiver gives an empty map, so callers can always add keys with +.
     */
    private fun AdInfo?.toMap() = if (this == null) mapOf() else {
        mapOf("ad_id" to adId, "system" to adSystem,
              "ad_type" to adContentType, "creative" to creativeId, "advertiser" to advertiserName,
              "ad_duration" to adDuration, "total_ads" to podCount, "position" to podIndex,
              "start_time" to adPodTimeOffset)
    }

    companion object {

        const val TAG = "PlayerKaltura"

        const val subtitlesDisabledByDefault = true

        /**
         * Kaltura Session, read from local storage using the plugin's configured storage key.
         */
        val KS: String?
            get() {
                // Null when the plugin has no instance or no storage key is set.
                val ksKey = KalturaPlayerPlugin.instance?.ksStorageKey

                if (ksKey.isNullOrEmpty()) return null

                // The key is split at its first dot. Example: "ns.token" calls
                // LocalStorage.get("token", "ns"), "a.b.c" calls get("b.c", "a"), and "token"
                // calls get("token").
                val ksSeparatorIndex = ksKey.indexOf(".")
                val gettedKS = if (ksSeparatorIndex == -1) {
                    LocalStorage.get(ksKey)
                } else {
                    LocalStorage.get(ksKey.substring(ksSeparatorIndex + 1), ksKey.substring(0, ksSeparatorIndex))
                }
                return gettedKS
            }

        /**
         * Prints the full stack trace into a string, which the player error log includes.
         */
        fun Throwable.getStackTraceAsString(): String {
            val stringWriter = StringWriter()
            printStackTrace(PrintWriter(stringWriter))
            return stringWriter.toString()
        }
    }
}
