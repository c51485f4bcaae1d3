/*
 * Wraps a Kaltura player (OVP, OTT or basic) behind IPlayer and turns its playback, state and ad
 * events into calls on a bound CombinedEventListener. The constructor creates the player and
 * watches the host lifecycle. open parses an entry and loads it at once only if the player is
 * already attached; otherwise attach loads it after adding the view and registering listeners. The
 * kanPlayWhenReady and entryLoaded fields let a play request made before the media is READY take
 * effect later from the state listener. After release the player is null, so the null-safe calls
 * do nothing, but attach and loadMedia dereference it with !!.
 */
package com.calletro.kalturaplugin

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.calletro.kalturaplugin.config.KalturaInitOptionsBuilder
import com.calletro.kalturaplugin.config.KalturaMediaBuilder
import com.calletro.kalturaplugin.config.ParsedPlayableData
import com.calletro.kalturaplugin.config.PlayableDataParser
import com.calletro.kalturaplugin.helper.PlayerViewManualFitResizer
import com.calletro.storage.LocalStorage
import com.calletro.util.APLogger
import com.kaltura.android.exoplayer2.Format
import com.kaltura.android.exoplayer2.source.MediaSource
import com.kaltura.android.exoplayer2.trackselection.MappingTrackSelector
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PKEvent
import com.kaltura.playkit.PKMediaEntry
import com.kaltura.playkit.PlayerEvent
import com.kaltura.playkit.PlayerState
import com.kaltura.playkit.player.PKPlayerErrorType
import com.kaltura.playkit.plugins.ads.AdEvent
import com.kaltura.playkit.plugins.ads.AdInfo
import com.kaltura.tvplayer.KalturaBasicPlayer
import com.kaltura.tvplayer.KalturaOttPlayer
import com.kaltura.tvplayer.KalturaOvpPlayer
import com.kaltura.tvplayer.KalturaPlayer

class PlayerKaltura
constructor(
    private val context: Context,
    partnerId: Int,
    private val isAutoFitEnabled: Boolean,
    private val type: KalturaPlayer.Type,
) : IPlayer, LifecycleObserver {

    companion object {
        const val TAG = "PlayerKaltura"
        /**
         * Returns null when the plugin instance is missing or its storage key is empty. A key with
         * a dot is split at the first dot: "prefs.token" becomes LocalStorage.get("token",
         * "prefs"), and a key with no dot is passed whole.
         */
        val KS: String?
            get() {
                val storageKey = KalturaPlayerPlugin.instance?.ksStorageKey ?: return null
                if (storageKey.isEmpty()) return null

                val chunks = storageKey.indexOf(".")
                if (chunks == -1) return LocalStorage.get(storageKey)
                return LocalStorage.get(storageKey.substring(chunks + 1), storageKey.substring(0, chunks))
            }
    }

    private var player : KalturaPlayer? = null
    private var playableData : ParsedPlayableData? = null
    private var currentAdInfo : AdInfo? = null
    private var playerState: PlayerState? = null
    // Raw entry map from the last open call, kept as given before parsing.
    override var entry: Map<String, Any?>? = null

    // Records whether playback is wanted. It starts true, so new media plays once READY unless
    // pause or stop was called first.
    private var kanPlayWhenReady: Boolean = true
    // Reset to false by loadMedia and set true on the first READY after it. It gates play() and
    // isReady.
    private var entryLoaded: Boolean = false
    // Set in attach and cleared in detach. Every forwarding call uses ?., so events arriving while
    // detached are dropped.
    private var boundListener: IPlayer.CombinedEventListener? = null

    init {
        val options = KalturaInitOptionsBuilder().build(partnerId, isAutoFitEnabled)
        // The ks value is logged only as a placeholder, and only when one is present.
        APLogger.getLogger().debug(TAG, msg = "Initializing Kaltura", fields = mapOf("type" to type, "ks" to options.ks?.let { "<redacted>" }))
        player = when (type) {
            KalturaPlayer.Type.ovp -> KalturaOvpPlayer.create(context, options)
            KalturaPlayer.Type.ott -> KalturaOttPlayer.create(context, options)
            KalturaPlayer.Type.basic -> KalturaBasicPlayer.create(context, options)
        }
        // Makes the player view fill its parent in both directions.
        player?.setPlayerView(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Subscribe to lifecycle changes
        (context as? LifecycleOwner)?.let {
            // Registration happens only when the context is a LifecycleOwner. Plain contexts get
            // no pause/resume forwarding.
            it.lifecycle.addObserver(this)

            // Ensure resume callback is called if currently resumed
            if (it.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                player?.onApplicationResumed()
            }
        }
    }

    // Every listener is registered with this as owner, so removeListeners(this) in release removes
    // them all. Track lists are converted to plain maps before being handed to the bound listener.
    private fun addPlayerEventsListener() {
        player?.addListener(this, PlayerEvent.tracksAvailable, PKEvent.Listener<PlayerEvent.TracksAvailable> {
            APLogger.debug(TAG, "PlayerEvent " + it.eventType())

            val tracksInfo = it.tracksInfo
            // codecType is the codec enum name, or null when the track reports no codec.
            val videoTracks : List<Map<String, Any?>> = tracksInfo.videoTracks.map { track ->
                mapOf(
                    "id" to track.id,
                    "codecType" to (track.codec?.name),
                    "codecName" to track.codecName,
                    "bitrate" to track.bitrate
                )
            }
            val audioTracks : List<Map<String, Any?>> = tracksInfo.audioTracks.map { track ->
                mapOf(
                    "id" to track.id,
                    "codecType" to (track.codec?.name),
                    "codecName" to track.codecName,
                    "bitrate" to track.bitrate,
                    "language" to track.language,
                    "label" to track.label,
                )
            }
            val textTracks : List<Map<String, Any?>> = tracksInfo.textTracks.map { track ->
                mapOf(
                    "id" to track.id,
                    "mime" to track.mime,
                    "language" to track.language,
                    "label" to track.label,
                )
            }
            // Always holds all three keys; a media with no text tracks yields "text" mapped to an
            // empty list.
            val tracks : Map<String, List<Map<String, Any?>>> = mapOf (
                "video" to videoTracks,
                "audio" to audioTracks,
                "text" to textTracks,
            )

            APLogger.getLogger().debug(TAG, "Tracks available", fields = tracks)
            boundListener?.onTracksChanged(tracks)
        })

        player?.addListener(this, PlayerEvent.canPlay, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "PlayerEvent " + event.eventType())
            // No playing flag is passed here, unlike ended, play and pause.
            boundListener?.onKalturaStateChanged(PlayerEvent.canPlay)
        })

        player?.addListener(this, PlayerEvent.ended, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "PlayerEvent " + event.eventType())
            boundListener?.onKalturaStateChanged(PlayerEvent.ended, playing = false)
        })

        // Only logged; the play event is the one forwarded as playing.
        player?.addListener(this, PlayerEvent.playing, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "PlayerEvent " + event.eventType())
        })

        player?.addListener(this, PlayerEvent.play, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "PlayerEvent " + event.eventType())
            boundListener?.onKalturaStateChanged(PlayerEvent.play, playing = true)
        })

        player?.addListener(this, PlayerEvent.pause, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "PlayerEvent " + event.eventType())
            boundListener?.onKalturaStateChanged(PlayerEvent.pause, playing = false)
        })

        player?.addListener(this, PlayerEvent.error, PKEvent.Listener<PlayerEvent.Error> { event ->
            APLogger.error(TAG, "Error PlayerEvent " + event.error.message + " isFatal = " + event.error.isFatal)
            // Forwarded whether or not the error is fatal; the listener must check isFatal itself.
            boundListener?.onKalturaError(event.error)
        })

        player?.addListener(this, PlayerEvent.playheadUpdated, PKEvent.Listener<PlayerEvent.PlayheadUpdated> { event ->
            boundListener?.onPositionUpdate(event.position, event.bufferPosition, event.duration)
        })
    }

    // Only READY changes anything, and only once per loaded media. Trace: open and attach call
    // loadMedia, which sets entryLoaded false. A play() before READY only sets the flag. On READY,
    // entryLoaded becomes true and play() is issued. Later READY states, such as after buffering,
    // do nothing.
    private fun addPlayerStateListener() {
        player?.addListener(this, PlayerEvent.stateChanged,PKEvent.Listener<PlayerEvent.StateChanged> { stateChanged ->
            APLogger.debug(TAG, "State changed from ${stateChanged.oldState} to ${stateChanged.newState}")
            // The state is stored for every transition, including those that are otherwise
            // ignored.
            this.playerState = stateChanged.newState
            when (stateChanged.newState) {
                PlayerState.READY -> {
                    // Grab essentials
                    val player = this.player
                    val play = this.kanPlayWhenReady
                    val loaded = this.entryLoaded

                    if (!loaded) {
                        this.entryLoaded = true
                        // Players with autoplay are left to start themselves. A pause() before
                        // READY stops playback from being started here.
                        if (player != null && play && !player.isAutoPlay) {
                            player.play()
                        }
                    }
                }
                else -> {
                    // Just pass
                }
            }
        })
    }

    // Needs a non-null player because of the !! in configure. It clears ad info and entryLoaded so
    // the READY handling and ad reporting start fresh for the new media.
    private fun loadMedia(playable : ParsedPlayableData) {
        // Configure player
        KalturaMediaBuilder.configure(player!!, playable)

        // Reset state
        currentAdInfo = null
        entryLoaded = false

        // Load media
        if (playable.sources?.isNotEmpty() == true && playable.sources?.get(0)?.url.orEmpty().isNotEmpty()) {
            // The start position is applied only on this direct path.
            playable.startPosition?.let { player?.setStartPosition(it) }
            setMediaEntry(KalturaMediaBuilder.buildMediaEntry(playable))
        } else {
            // On failure it reports a SOURCE_ERROR. On success it drops the result if the player
            // was released while loading.
            val listener = KalturaPlayer.OnEntryLoadListener { _, entry, error ->
                if (error != null) {
                    APLogger.error(TAG, "Failed to open entry ${playable.entryId} ${error.message}")
                    this@PlayerKaltura.boundListener?.onKalturaError(PKError(PKPlayerErrorType.SOURCE_ERROR, error.message, null))
                } else {
                    this@PlayerKaltura.player ?: return@OnEntryLoadListener
                    APLogger.debug(TAG, "Loaded entry ${playable.entryId}")
                    setMediaEntry(entry)
                }
            }
            when (type) {
                KalturaPlayer.Type.ovp -> player?.loadMedia(KalturaMediaBuilder.buildOvpMediaOptions(playable), listener)
                KalturaPlayer.Type.ott -> player?.loadMedia(KalturaMediaBuilder.buildOttMediaOptions(playable), listener)
                // A basic player has no provider to resolve an id, so nothing is loaded and no
                // error reaches the listener.
                KalturaPlayer.Type.basic -> APLogger.error(TAG, "Missing media url passed to basic (non OTT/OVP) player")
            }
        }
    }

    private fun mapAdInfo(adInfo: AdInfo?) : Map<String, Any?> {
        // Null ad info gives an empty map, so callers can still merge extra keys with +.
        adInfo ?: return emptyMap()
        return mapOf(
            "ad_id" to adInfo.adId,
            "system" to adInfo.adSystem,
            "ad_type" to adInfo.adContentType,
            "creative" to adInfo.creativeId,
            "advertiser" to adInfo.advertiserName,
            "ad_duration" to adInfo.adDuration,
            "total_ads" to adInfo.podCount,
            "position" to adInfo.podIndex,
            "start_time" to adInfo.adPodTimeOffset
        )
    }

    private fun setMediaEntry(mediaEntry: PKMediaEntry) {
        player?.setMedia(mediaEntry)
    }

    // Only start, break start and end, skip, completion, click and error reach the bound listener;
    // the other ad events are only logged. currentAdInfo is set when an ad starts and cleared on
    // completion or error, so skip and click report the ad that last started.
    private fun subscribeToAdEvents() {
        player?.addListener(this, AdEvent.started, PKEvent.Listener<AdEvent.AdStartedEvent> { event ->
            currentAdInfo = event.adInfo
            APLogger.debug(TAG, "AD_STARTED")
            boundListener?.onAdEvent("onAdBegin", mapAdInfo(currentAdInfo))
        })

        player?.addListener(this, AdEvent.contentResumeRequested, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "ADS_PLAYBACK_ENDED")
        })

        player?.addListener(this, AdEvent.contentPauseRequested, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "AD_CONTENT_PAUSE_REQUESTED")
        })

        player?.addListener(this, AdEvent.adPlaybackInfoUpdated, PKEvent.Listener<AdEvent.AdPlaybackInfoUpdated> {
            APLogger.debug(TAG, "AD_PLAYBACK_INFO_UPDATED ${it.width}/${it.height}/${it.bitrate}")
        })

        player?.addListener(this, AdEvent.skippableStateChanged, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "SKIPPABLE_STATE_CHANGED")
        })

        player?.addListener(this, AdEvent.adRequested, PKEvent.Listener<AdEvent.AdRequestedEvent> { event ->
            APLogger.debug(TAG, "AD_REQUESTED adtag = " + event.adTagUrl)
        })

        // Registered with an empty body.
        player?.addListener(this, AdEvent.playHeadChanged, PKEvent.Listener<AdEvent.AdPlayHeadEvent> { event ->

        })

        player?.addListener(this, AdEvent.adBreakStarted, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "AD_BREAK_STARTED")
            boundListener?.onAdEvent("onAdBreakBegin", emptyMap())
        })

        player?.addListener(this, AdEvent.loaded, PKEvent.Listener<AdEvent.AdLoadedEvent> { event ->
            val adInfo = event.adInfo
            APLogger.debug(TAG, "AD_LOADED " + adInfo.adIndexInPod + "/" + adInfo.totalAdsInPod)
        })

        player?.addListener(this, AdEvent.resumed, PKEvent.Listener<AdEvent.AdResumedEvent> { event ->
            APLogger.debug(TAG, "AD_RESUMED")
        })

        player?.addListener(this, AdEvent.paused, PKEvent.Listener<AdEvent.AdPausedEvent> { event ->
            APLogger.debug(TAG, "AD_PAUSED")
        })

        player?.addListener(this, AdEvent.skipped, PKEvent.Listener<AdEvent.AdSkippedEvent> { event ->
            APLogger.debug(TAG, "AD_SKIPPED")
            boundListener?.onAdEvent("onAdSkipped", mapAdInfo(currentAdInfo))
        })

        player?.addListener(this, AdEvent.allAdsCompleted, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "AD_ALL_ADS_COMPLETED")
        })

        player?.addListener(this, AdEvent.completed, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "AD_COMPLETED")
            boundListener?.onAdEvent("onAdEnd", mapAdInfo(currentAdInfo))
            // Cleared after reporting, so a later skip or click before the next start reports an
            // empty map.
            currentAdInfo = null
        })

        player?.addListener(this, AdEvent.firstQuartile, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "FIRST_QUARTILE")
        })

        player?.addListener(this, AdEvent.midpoint, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "MIDPOINT")
        })

        player?.addListener(this, AdEvent.thirdQuartile, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "THIRD_QUARTILE")
        })

        player?.addListener(this, AdEvent.adBreakEnded, PKEvent.Listener<PKEvent> { event ->
            APLogger.debug(TAG, "AD_BREAK_ENDED")
            boundListener?.onAdEvent("onAdBreakEnd", emptyMap())
        })

        player?.addListener(this, AdEvent.adClickedEvent, PKEvent.Listener<AdEvent.AdClickedEvent> { event ->
            APLogger.debug(TAG, "AD_CLICKED url = ${event.clickThruUrl}")
            // The click URL is added on top of the ad fields; with +, a duplicate key would take
            // the right-hand value.
            boundListener?.onAdEvent("onAdClicked", mapAdInfo(currentAdInfo) + mapOf("url" to event.clickThruUrl))
        })

        player?.addListener(this, AdEvent.error, PKEvent.Listener<AdEvent.Error> { event ->
            val data = mapAdInfo(currentAdInfo) + mapOf(
                "error" to event.error.errorType.name,
                "message" to (event.error.message ?: "null")
            )
            // The exception and the full data map are passed to the logger along with the summary
            // line.
            APLogger.getLogger().error(TAG, "AD_ERROR: ${event.error.errorType.name} ${event.error.message}", event.error.exception, data)
            boundListener?.onAdEvent("onAdError", data)
            currentAdInfo = null
        })
    }

    override val adsUrl: String?
        get() = null

    override val bufferedPosition: Long
        get() = player?.bufferedPosition ?: 0

    override val playerImpl: Any?
        get() = player

    // The setter goes through play() and pause(), so the flag and the player never diverge.
    override var playWhenReady: Boolean
        set(value) = if (value) play() else pause()
        get() = kanPlayWhenReady

    override val currentPosition: Long
        get() = player?.currentPosition ?: 0

    override val duration: Long
        get() = player?.duration ?: 0

    override val isCurrentWindowLive: Boolean
        get() = player?.isLive ?: false

    override val isPlaying: Boolean
        get() = player?.isPlaying ?: false

    override val isPlayingAd: Boolean
        get() = false

    // True only after the first READY of the current media, not merely once the player exists.
    override val isReady: Boolean
        get() = player != null && entryLoaded

    override val mediaSource: MediaSource?
        get() = null

    override val trackSelector: MappingTrackSelector?
        get() = null

    override val videoFormat: Format?
        get() = null

    // Throws if called after release because of player!!. The listener is bound before events are
    // registered and media is loaded, so the first events reach it.
    override fun attach(view: RelativeLayout, listener: IPlayer.CombinedEventListener) {
        boundListener = listener
        val playerView = player!!.playerView
        view.addView(playerView)

        addPlayerEventsListener()
        addPlayerStateListener()
        subscribeToAdEvents()

        // Create new listener which is responsive for ViewGroup.LayoutParams
        if (!isAutoFitEnabled) {
            // Manual fitting is installed only when auto-fit is off.
            val resizer = PlayerViewManualFitResizer()
            resizer.addViewRenderedListener(view = view, playkit = player!!)
        }

        // Loads media that open stored before the player was attached.
        playableData?.let(::loadMedia)
    }

    override fun detach() {
        // The player is torn down first; the listener is cleared afterwards.
        release()
        boundListener = null
    }

    // Host pause and resume are passed through while this object is observing the lifecycle.
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onApplicationPause() = player?.onApplicationPaused()

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onApplicationResume() = player?.onApplicationResumed()

    override fun enableNowPlaying(enabled: Boolean) {
        // N/A
    }

    override fun enableSubtitles(enabled: Boolean) {
        // N/A
    }

    override fun ff(streamSkipTime: Long) {
        player?.let {
            // Clamped at the duration: position 50000 plus 15000 with duration 60000 seeks to
            // 60000.
            it.seekTo((it.currentPosition + streamSkipTime).coerceAtMost(it.duration))
        }
    }

    // The entry is always stored and parsed. Loading waits until both a player and a bound
    // listener exist, otherwise attach performs it.
    override fun open(entry: Map<String, Any?>) {
        this.entry = entry
        val playable = PlayableDataParser.parse(entry)
        playableData = playable

        if (player != null && boundListener != null) {
            loadMedia(playable!!)
        }
    }

    override fun pause() {
        // Clearing the flag stops a pending READY from starting playback.
        kanPlayWhenReady = false
        player?.pause()
    }

    override fun play() {
        kanPlayWhenReady = true
        // Before the entry is loaded, playback is started by the state listener instead
        if (entryLoaded) player?.play()
    }

    // Listeners are removed before stop and destroy, so teardown events are not forwarded. Setting
    // player to null turns most later calls into no-ops.
    override fun release() {
        player?.let {
            it.removeListeners(this)
            it.stop()
            it.destroy()
            player = null
        }

        (context as? LifecycleOwner)?.let {
            // Stops pause and resume forwarding to a destroyed player.
            it.lifecycle.removeObserver(this)
        }
    }

    override fun rw(streamSkipTime: Long) {
        player?.let {
            // Clamped at zero: position 10000 minus 15000 seeks to 0.
            it.seekTo((it.currentPosition - streamSkipTime).coerceAtLeast(0))
        }
    }

    override fun seekTo(streamPosition: Long) {
        // Not clamped, unlike ff and rw.
        player?.seekTo(streamPosition)
    }

    override fun selectBestSubtitles() {
        // N/A
    }

    override fun setAudioLanguage(language: String) {
        // N/A
    }

    override fun setSubtitlesLanguage(language: String) {
        // N/A
    }

    override fun setVideoRate(rate: Float) {
        // N/A
    }

    override fun stop() {
        // Clears the play intent as pause does, so a later READY will not restart playback.
        kanPlayWhenReady = false
        player?.stop()
    }
}
