/*
 * Hosts a PlayerExo-based IPlayer inside a React Native view. It inflates a layout holding a
 * PlayerView, takes the item to play from JS through setPlayableItem, and sends player callbacks
 * to JS as QuickBrickPlayer events and to plugins through PlayerDependencyPluginManager. Player
 * state changes drive the flow. Ready sends load and track data and starts a periodic progress
 * poll for non-live content. Ended gives plugins a PlaybackFinishListener that rewinds and calls
 * onEnd, and detach tears everything down in a fixed order. One cached SenderPluginAdapter serves
 * every plugin call until it is cleared, and each layout pass reapplies the system UI flags and
 * letterboxes the video surface and subtitles to the video's aspect ratio.
 */
package com.calletro.quickbrickplayerplugin.react.mobile

import android.content.Context
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.quickbrickplayerplugin.IPlayer
import com.calletro.quickbrickplayerplugin.PlayerExo
import com.calletro.quickbrickplayerplugin.PlayerHolder
import com.calletro.quickbrickplayerplugin.R
import com.calletro.quickbrickplayerplugin.VideoPlayerEvent
import com.calletro.quickbrickplayerplugin.events.EventDataBuilder
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.quickbrickplayerplugin.quickbrickInterface.QuickBrickPlayer
import com.calletro.quickbrickplayerplugin.utils.PlayerUtils
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.ui.PlayerView

import d.m.j_2
import d.m.p_2

import g.f.a.b.a1
import g.f.a.b.d1
import g.f.a.b.p1

import i.a.g_2
import i.a.n.c_2
import i.a.n.d_2

import java.util.concurrent.TimeUnit

class QuickBrickDefaultPlayerView(context: Context) : FrameLayout(context), d1.a,
        IPlayer.CombinedEventListener, QuickBrickPlayer, KeyEvent.Callback, p_2<IPlayer> {
    /**
     * Built lazily by getSenderPluginAdapter and dropped by clearSenderAdapter, so every plugin
     * call between those points gets the same instance.
     */
    private var senderAdapter: SenderPluginAdapter? = null
    /**
     * Handle for the progress poll built in onPlayerReady. It is disposed when the content is live
     * and again on detach.
     */
    private var progressSubscription: i.a.l.b? = null
    /**
     * Only stores the flag. applyFullscreenFlags reads it on the next layout pass, play, pause or
     * item change, so the system UI does not switch at the moment this is called.
     */
    override fun setInline(inline: Boolean) {
        mInline = inline
    }

    /**
     * Defaults to inline, so the init block shows normal system UI until setInline(false) is
     * followed by a reapply.
     */
    private var mInline: Boolean = true

    /**
     * Inflated with no parent and added below as this FrameLayout's child; the same view is later
     * given to plugins as senderView.
     */
    private var inflatedView: View? = OSUtil.getLayoutInflater(context).inflate(R.layout.mobile_video_view, null)

    private val playerView: PlayerView =
            inflatedView!!.findViewById<PlayerView>(R.id.video_view).also {
                addView(inflatedView)
            }

    override fun setPlayableItem(source: ReadableMap) {
        val entry = source.toHashMap()
        // Stored before any check, and even when the map is empty or no player exists yet, so
        // a(IPlayer?) can still open it once a player is supplied.
        this.entry = entry
        if (!entry.isNullOrEmpty()) {
            player?.run {
                // Inside run, this.entry is the player's current entry, not the view's field. For
                // example, the same id while playing skips open so playback continues, while a new
                // id or a stopped player reopens.
                if (!isPlaying || this.entry?.get("id") != entry["id"]) {
                    open(entry)
                }
            }
            // Screen stays on for video but is allowed to turn off for audio entries.
            setKeepScreenOn(EntryHelpers.isAudio(entry).not())
        } else {
            APLogger.error(TAG, "Null or empty entry passed to the player")
        }
        applyFullscreenFlags()
    }

    fun setSource(source: ReadableMap) {
        TODO("Not implemented")
    }

    override fun setPlayerState(s: String?) {}
    /**
     * The last item set from JS or adopted from an already playing player in a(IPlayer?). It is
     * matched against the player's entry by its "id" key.
     */
    private var entry: Map<String, Any>? = null
    /**
     * Properties initialise in declaration order, so this holder and player are set before the
     * init block below uses them. When playerData().a() is null, a PlayerExo on the application
     * context is passed to c().
     */
    private val playerHolder = PlayerHolder.getInstance()
            .apply {
                with(playerData()) {
                    if (a() == null) {
                        c(PlayerExo(context.applicationContext))
                    }
                }
            }
    /**
     * apply runs on the result even when it is null, so every construction calls retain(), which
     * onDetachedFromWindow balances with release().
     */
    var player: IPlayer? = playerHolder.playerData().a().apply {
        playerHolder.retain()
    }

    init {
        // On by default; setPlayableItem turns it off for audio entries.
        setKeepScreenOn(true)
        // The user agent is applied only when PlayerUtils returns one and a player exists.
        PlayerUtils.getUserAgent()?.let { userAgent ->
            player?.setUserAgent(userAgent)
        }
        applyFullscreenFlags()
    }

    override fun onCues(cues: List<g.f.a.b.e2.c_2>) {
        val args = Arguments.createArray()
        // One string per cue, in list order, under the "subtitles" key; an empty cue list sends an
        // empty array.
        for (cue in cues) {
            args.pushString(cue.a.toString())
        }
        val eventData = EventDataBuilder()
        eventData.put("subtitles", args)
        sendEvent(VideoPlayerEvent.eventSubtitles, eventData.build())
    }

    override fun getPlayerView(): View = this

    fun setNowPlaying(nowPlaying: Boolean) {
        player?.enableNowPlaying(nowPlaying)
    }

    fun setAudioLanguage(language: String?) {
        player?.setAudioLanguage(language)
    }

    fun setSubtitleLanguage(language: String?) {
        player?.setSubtitlesLanguage(language)
    }

    fun setSubtitlesVisible(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the subtitle view laid out, so layoutVideoToAspect
        // still places it over the video.
        playerView.subtitleView?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setVideoRate(rate: Float) {
        player?.setVideoRate(rate)
        // Reports the requested rate right after setting it, without reading it back from the
        // player.
        onPlaybackRateChange(rate)
    }

    override fun sendEvent(event: VideoPlayerEvent, data: WritableMap?) =
            super<QuickBrickPlayer>.sendEvent(
                    event,
                    data
            )

    override fun onSeekProcessed() {
        player?.run {
            // Read after the seek has been processed, so JS gets the landed position rather than
            // the requested one.
            val newPosition = currentPosition
            APLogger.debug(TAG, "onSeekProcessed: $newPosition")
            sendSeekProcessed(newPosition)
        }
    }


    override fun a(
            trackGroups: TrackGroupArray,
            trackSelections: g.f.a.b.f2.j_2
    ) {
        // Track changes are only logged; JS gets track lists through updateTrackInfo on each ready
        // state.
        APLogger.debug(TAG, "trackGroups: ${trackGroups.b}")
    }

    override fun a(
            playbackParameters: a1
    ) {
        APLogger.debug(TAG, "playbackParameters: ${playbackParameters.a}")
    }

    fun sendBufferEvent(buffering: Boolean) {
        sendEvent(VideoPlayerEvent.eventBuffer, null)
    }

    /**
     * Runs on every ready state report. It signals display, clears buffering, reports a resume if
     * playing, manages the progress poll and re-sends track info, in that order.
     */
    fun onPlayerReady(playWhenReady: Boolean) {
        onReadyForDisplay()
        sendBufferEvent(false)

        // A ready but paused player sends no resume.
        if (playWhenReady) {
            onResume(player?.currentPosition ?: 0)
        }

        // Progress updates are only polled for non-live content
        if (player?.isCurrentWindowLive == false) {
            // A null handle makes this check true (null != false), so the first ready state for
            // non-live content always builds the poll; after that, rebuilding depends on d().
            if (progressSubscription?.d() != false) {
                progressSubscription = progressTicks()
                        .b(i.a.k.b.a.a())
                        .a(i.a.k.b.a.a())
                        .a(c_2<Long> {
                            // Each tick reads position, duration and buffered position fresh from
                            // the player for JS, then sends position and duration to plugins.
                            // After detach the player is null and ticks send nothing.
                            player?.run {
                                onProgressChange(
                                        currentPosition,
                                        duration,
                                        bufferedPosition
                                )
                                PlayerDependencyPluginManager.playerProgressUpdate(
                                        getSenderPluginAdapter(
                                                this
                                        ),
                                        currentPosition,
                                        duration
                                )
                            }
                        })

            }
        } else {
            // Live content gets no polling; the handle is nulled so a later non-live ready state
            // builds a fresh poll.
            progressSubscription?.dispose()
            progressSubscription = null
        }

        player?.run {
            // Runs on every ready state, so load or progress data and the track lists are re-sent
            // each time the player becomes ready again.
            updateTrackInfo(this, playWhenReady)
        }
    }

    /**
     * Emits the current position every second while the player is playing.
     */
    fun progressTicks(): g_2<Long> =
            g_2.a(
                    1L,
                    TimeUnit.SECONDS,
                    i.a.k.b.a.a()
            )
                    .a(i.a.n.e_2<Long> { player?.isPlaying == true })
                    .a(d_2<Long, Long> {
                        player?.currentPosition
                    })

    fun onBufferStart() {
        sendBufferEvent(true)
    }

    fun onPlaybackFinished() {
        // The rewind and onEnd happen only if a plugin calls the listener's onFinish. The final
        // update passes duration as the position, e.g. 600000 of 600000, so plugins see the end of
        // the item.
        player?.apply {
            PlayerDependencyPluginManager.playerDidFinishPlayItem(
                    getSenderPluginAdapter(this),
                    PlaybackFinishListener(
                            this,
                            this@QuickBrickDefaultPlayerView
                    )
            )
            PlayerDependencyPluginManager.playerProgressUpdate(
                    getSenderPluginAdapter(this),
                    duration,
                    duration
            )
        }
    }

    /**
     * Idle is reported to JS as three events: buffering, a stall at the current position, and a
     * pause with playhead 0.
     */
    fun onIdle() {
        sendBufferEvent(true)
        onPlaybackStalled(player?.currentPosition ?: 0)
        onPause(0)
    }

    fun clearSenderAdapter() {
        // The next getSenderPluginAdapter call builds a fresh adapter from whatever player it is
        // given.
        senderAdapter = null
    }

    fun pausePlayback() {
        // Flags are reapplied on each play or pause so the system UI matches the current inline
        // mode.
        applyFullscreenFlags()
        player?.pause()
    }

    fun startPlayback() {
        applyFullscreenFlags()
        player?.play()
    }

    fun seekToPosition(newPosition: Long) {
        // The old position is read before seekTo, because afterwards currentPosition may already
        // be the target.
        onSeek(player?.currentPosition, newPosition)
        player?.seekTo(newPosition)
    }

    fun applyFullscreenFlags() {
        // Both branches set short-edges cutout mode on API 28 and above; only the system UI flags
        // differ between inline and fullscreen.
        if (mInline) {
            // The cast requires this view to be created with a ThemedReactContext; any other
            // Context throws ClassCastException. The cutout mode is skipped when there is no
            // current activity or window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (context as ThemedReactContext).currentActivity?.window?.attributes?.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            // Inline mode shows the status and navigation bars normally.
            systemUiVisibility = SYSTEM_UI_FLAG_VISIBLE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (context as ThemedReactContext).currentActivity?.window?.attributes?.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            // Fullscreen hides the status and navigation bars and lays content out behind them.
            // IMMERSIVE_STICKY lets a swipe reveal them briefly before they hide again.
            systemUiVisibility =
                    SYSTEM_UI_FLAG_LOW_PROFILE or SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or SYSTEM_UI_FLAG_HIDE_NAVIGATION or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registers this view with playerData() using the current activity; it is paired with
        // playerData().b(this) on detach. Both casts require a ThemedReactContext whose
        // currentActivity is a j_2.
        playerHolder.playerData().a((context as ThemedReactContext).currentActivity as j_2, this)
    }

    /**
     * Teardown order: notify plugins through the adapter, drop it, stop ticks, detach, unregister,
     * release the retain, then null the player so later callbacks do nothing. Plugins are not
     * notified when the player is already null.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        player?.run {
            // May build the adapter here if none is cached, which needs the player's mediaSource
            // and playerImpl to be non-null.
            PlayerDependencyPluginManager.playerDidDismiss(getSenderPluginAdapter(this))
        }
        clearSenderAdapter()
        progressSubscription?.dispose()
        player?.detach()
        playerHolder.playerData().b(this)
        playerHolder.release()
        removeAllViews()
        // After this, every player?. call in callbacks, the adapter and the ticks does nothing.
        this.player = null
    }

    /**
     * Takes the player supplied for this view. null ends playback at once; otherwise the player
     * renders into playerView and sends its events here. Plugins are told of creation only when
     * the player is playing or an entry is waiting.
     */
    override fun a(player: IPlayer?) {
        this.player = player
        if (player == null) {
            onEnd()
            return
        }
        player.attach(
                playerView,
                this@QuickBrickDefaultPlayerView
        )
        // A player that is already playing keeps its item; the view adopts the player's entry
        // instead of opening its own.
        if (this.player?.isPlaying == true) {
            this.entry = this.player?.entry!! as Map<String, Any>
            updateTrackInfo(this.player!!, this.player!!.playWhenReady)
            PlayerDependencyPluginManager.playerDidCreate(
                    getSenderPluginAdapter(
                            this.player!!
                    )
            )
        } else if (this.entry != null) {
            // Reopens only when the ids differ. With the same id, the player's current state is
            // kept and only the track info is re-sent.
            if (this.entry!!.get("id") != (this.player?.entry)?.get("id")) {
                this.player?.open(entry!!)
                PlayerDependencyPluginManager.playerDidCreate(getSenderPluginAdapter(this.player!!))
            } else {
                updateTrackInfo(this.player!!, this.player!!.playWhenReady)
                PlayerDependencyPluginManager.playerDidCreate(getSenderPluginAdapter(this.player!!))
            }
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Any other state value is ignored.
        when (playbackState) {
            // ready
            3 -> onPlayerReady(playWhenReady)
            // buffering
            2 -> onBufferStart()
            // ended
            4 -> onPlaybackFinished()
            // idle
            1 -> onIdle()
        }
    }

    override fun a(error: ExoPlaybackException) {
        APLogger.error(TAG, "onPlayerError error: ${error.localizedMessage}", error)
        onError(error.localizedMessage!!, error)
    }

    override fun a(timeline: p1, manifest: Any?, reason: Int) {
        APLogger.debug(TAG, "timeline: ${timeline.a()}")
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        APLogger.debug(TAG, "isLoading: $isLoading")
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        APLogger.debug(TAG, "repeatMode: $repeatMode")
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        APLogger.debug(TAG, "shuffleModeEnabled: $shuffleModeEnabled")
    }

    override fun onPositionDiscontinuity(reason: Int) {
        APLogger.debug(TAG, "onPositionDiscontinuity. reason: $reason")
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (OSUtil.isTv()) {
            isHandledOnTv()
        } else {
            isHandledOnPhone()
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Every layout pass reapplies the system UI flags and refits the video, so size changes such
     * as rotation are picked up here.
     */
    override fun onLayout(
            changed: Boolean,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        applyFullscreenFlags()
        layoutVideoToAspect()
    }

    /**
     * Centres the surface and subtitle views within this view's size at the video's aspect ratio,
     * using integer math. Nothing happens until the player reports a video format.
     */
    fun layoutVideoToAspect() {
        player?.videoFormat?.let { format ->
            val availableWidth = width
            val availableHeight = height
            val videoWidth = format.r
            val videoHeight = format.s_2
            // A wider container pillarboxes. For example, a 1920x1080 view with 1440x1080 video
            // gives ratios 1.78 > 1.33, so width = 1440*1080/1080 = 1440, newLeft = (1920-1440)/2
            // = 240, and the video spans x 240..1680.
            if ((availableWidth.toFloat() / availableHeight) > (videoWidth.toFloat() / videoHeight)
                    && videoWidth > 0 && videoHeight > 0
            ) {

                val width = videoWidth * availableHeight / videoHeight
                val newLeft = (availableWidth - width) / 2
                playerView.videoSurfaceView?.layout(newLeft, 0, newLeft + width, availableHeight)
                playerView.subtitleView?.layout(newLeft, 0, newLeft + width, availableHeight)
            } else {
                // Otherwise the video is letterboxed. For example, a 1080x1920 view with 1920x1080
                // video gives height = 1080*1080/1920 = 607 (truncated) and newTop = (1920-607)/2
                // = 656.
                val height = format.s_2 * availableWidth / format.r
                val newTop = (availableHeight - height) / 2
                playerView.videoSurfaceView?.layout(0, newTop, availableWidth, newTop + height)
                playerView.subtitleView?.layout(0, newTop, availableWidth, newTop + height)
            }
        }
    }

    fun isHandledOnPhone(): Boolean {
        return true
    }

    fun isHandledOnTv(): Boolean {
        return true
    }

    /**
     * Returns the cached adapter when one exists, so the player argument is used only on the first
     * call after creation or clearSenderAdapter. Building one needs non-null mediaSource and
     * playerImpl, or !! throws NullPointerException.
     */
    fun getSenderPluginAdapter(player: IPlayer): SenderPluginAdapter {
        return senderAdapter ?: SenderPluginAdapter(
                senderView = inflatedView!!,
                senderMediaSource = player.mediaSource!!,
                senderAdsUrl = player.adsUrl ?: "",
                entry = player.entry as Map<String, Any>,
                pluginPlayerContainer = playerView,
                playerObject = player.playerImpl!!
        ).also {
            senderAdapter = it
        }
    }

    fun updateTrackInfo(player: IPlayer, isPlayAvailable: Boolean) {
        // When trackSelector.c() returns null, no event is sent and the video is not refit.
        player.trackSelector.c()?.let {
            val audioTracks = Arguments.createArray()
            val textTracks = Arguments.createArray()
            PlayerUtils.createTracksInfo(
                    it,
                    textTracks,
                    audioTracks
            )
            // With play available, onLoad gets the video format's values as naturalSize and
            // orientation, 0 when there is no format; otherwise only a progress update is sent.
            if (isPlayAvailable) {
                onLoad(
                        duration = player.duration.toDouble(),
                        currentTime = player.currentPosition.toDouble(),
                        naturalSize = player.videoFormat?.r
                                ?: 0,
                        orientation = player.videoFormat?.s_2 ?: 0,
                        audioTracks = audioTracks,
                        textTracks = textTracks,
                        isLiveContent = player.isCurrentWindowLive
                )
            } else {
                onProgressChange(
                        currentPosition = player.currentPosition,
                        duration = player.duration,
                        bufferedPosition = player.bufferedPosition
                )
            }

            // Refits the video after each track update, since the video format may have changed.
            layoutVideoToAspect()
        }
    }

    /**
     * Inner class, so each call reads the view's current player field. After detach, duration and
     * position return 0 and pause or resume do nothing.
     */
    inner class SenderPluginAdapter constructor(
            override var senderView: View,
            override var senderMediaSource: Any,
            override var senderAdsUrl: String,
            override var entry: Map<String, Any>,
            private var pluginPlayerContainer: Any?,
            override var playerObject: Any
    ) : PlayerSenderPlugin {
        override fun playbackDuration(): Long = player?.duration ?: 0
        override fun playbackPosition(): Long = player?.currentPosition ?: 0

        override fun pluggablePlayerPause() {
            player?.pause()
        }

        override fun pluggablePlayerResume() {
            player?.play()
        }

        /**
         * Starts as playerView; a plugin may replace it through the setter.
         */
        override fun getPluginPlayerContainer(): Any? = pluginPlayerContainer

        override fun setPluginPlayerContainer(pluggablePlayerContainer: Any?) {
            pluginPlayerContainer = pluggablePlayerContainer
        }

    }

    /**
     * Called when the player has encountered an error.
     *@param errorMessage The error message
     */
    override fun onError(errorMessage: String, exception: Exception) {
        super<QuickBrickPlayer>.onError(errorMessage, exception)
    }

    /**
     * The player is going to present Full Screen.
     */
    override fun onFullscreenPlayerWillPresent() {
        super<QuickBrickPlayer>.onFullscreenPlayerWillPresent()
    }

    /**
     * The player is now presenting Full Screen.
     */
    override fun onFullscreenPlayerDidPresent() {
        super<QuickBrickPlayer>.onFullscreenPlayerDidPresent()
    }

    /**
     * Called when the video is loading.
     * @param videoUrl The video url
     * @param videoType The entry type of the video
     */
    override fun onLoadStart(videoUrl: String, videoType: String, drm: Boolean) {
        super<QuickBrickPlayer>.onLoadStart(videoUrl, videoType, drm)
    }

    /**
     *Called when a seek is started.
     *@param oldPosition The position before the seek
     *@param newPosition The desired seek position
     */
    override fun onSeek(oldPosition: Long?, newPosition: Long) {
        super<QuickBrickPlayer>.onSeek(oldPosition, newPosition)
    }

    /**
     * Called when the video resumes playing.
     * @param playhead The current position of the video
     */
    override fun onResume(playhead: Long) {
        super<QuickBrickPlayer>.onResume(playhead)
    }

    /**
     * Called when the player has loaded.
     * @param duration The duration of the video
     * @param currentTime The current time of the player
     * @param naturalSize The video width
     * @param orientation The video height
     * @param audioTracks The audio tracks
     * @param textTracks The text tracks
     * @param isLiveContent Indicates if the video is live entry
     */
    override fun onLoad(
            duration: Double,
            currentTime: Double,
            naturalSize: Int,
            orientation: Int,
            audioTracks: WritableArray,
            textTracks: WritableArray,
            isLiveContent: Boolean
    ) {
        super<QuickBrickPlayer>.onLoad(
                duration,
                currentTime,
                naturalSize,
                orientation,
                audioTracks,
                textTracks,
                isLiveContent
        )
    }

    /**
     * Called when the player has changed has its play time.
     * @param currentPosition The current play position
     * @param duration The duration of the video
     * @param bufferedPosition The buffered position of the video
     * @param isLiveContent Indicates if the video is live entry
     */
    override fun onProgressChange(
            currentPosition: Long,
            duration: Long,
            bufferedPosition: Long,
            isLiveContent: Boolean
    ) {
        super<QuickBrickPlayer>.onProgressChange(
                currentPosition,
                duration,
                bufferedPosition,
                isLiveContent
        )
    }

    /**
     * Called when the player is done.
     */
    override fun onEnd() {
        super<QuickBrickPlayer>.onEnd()
    }

    /**
     * Called when the video is paused.
     * @param playhead The playhead of the video when paused
     */
    override fun onPause(playhead: Long) {
        super<QuickBrickPlayer>.onPause(playhead)
    }

    /**
     * Called when the video rate has changed.
     * @param rate The playback rate
     */
    override fun onPlaybackRateChange(rate: Float) {
        super<QuickBrickPlayer>.onPlaybackRateChange(rate)
    }

    /**
     * Called when the player is ready for display.
     */
    override fun onReadyForDisplay() {
        super<QuickBrickPlayer>.onReadyForDisplay()
    }

    /**
     * Called when device changed to use external playback.
     */
    override fun onExternalPlaybackChange(isExternalPlaybackActive: Boolean) {
        super<QuickBrickPlayer>.onExternalPlaybackChange(isExternalPlaybackActive)
    }

    /**
     * Called when the player will dismiss Full Screen.
     */
    override fun onFullscreenPlayerWillDismiss() {
        super<QuickBrickPlayer>.onFullscreenPlayerWillDismiss()
    }

    /**
     * Called when the player has dismiss Full Screen.
     */
    override fun onFullscreenPlayerDidDismiss() {
        super<QuickBrickPlayer>.onFullscreenPlayerDidDismiss()
    }

    /**
     * Called when the audio is becoming noisy.
     */
    override fun audioBecomingNoisy() {
        super<QuickBrickPlayer>.audioBecomingNoisy()
    }

    /**
     * Called when the player has encountered an ad event.
     * @param eventType The type of the event
     * @param data The data from the event
     */
    override fun sendAdEvent(eventType: VideoPlayerEvent, data: Map<String, Any>, duration: Long) {
        super<QuickBrickPlayer>.sendAdEvent(eventType, data, duration)
    }

    /**
     *Called when seek is processed.
     *@param time The position after the seek
     */
    override fun sendSeekProcessed(time: Long) {
        super<QuickBrickPlayer>.sendSeekProcessed(time)
    }

    /**
     * Called when the video is buffering.
     */
    override fun onBuffer(duration: Long) {
        super<QuickBrickPlayer>.onBuffer(duration)
    }

    /**
     * Called when the playing state changes; reports a resume or a pause depending on playWhenReady.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        player?.run {
            // Reads the player's own playWhenReady and current position; after detach the player
            // is null and nothing is reported.
            if (playWhenReady) {
                onResume(currentPosition)
            } else {
                onPause(currentPosition)
            }
        }
    }

    companion object {
        private const val TAG = "QuickBrickDefaultPlayerView"
    }

    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        // Refits using the player's current video format; the passed sizes are not used.
        layoutVideoToAspect()
    }
}
