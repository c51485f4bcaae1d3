/*
 * Hosts an ExoPlayer-backed video surface for a React Native TV screen and turns player callbacks
 * into QuickBrickPlayer events. Construction inflates the layout, creates the player through
 * initPlayer, wires focusable control buttons and styles the title texts from session storage.
 * Commands from the React side arrive through setPlayableItem, setPlayerState and handleRemoteKey.
 * ExoPlayer state changes flow back through onPlayerStateChanged into handleReady, handleStalled,
 * showBuffering and handleEnded, which emit events and switch between the standard controller for
 * on-demand windows and the live overlay for live windows. The visible overlay fades after five
 * seconds, and the player, pending hide task and progress subscription are torn down when the view
 * detaches.
 */
package com.calletro.quickbrickplayerplugin.react.tv

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.calletro.quickbrickplayerplugin.IPlayer
import com.calletro.quickbrickplayerplugin.PlayerExo
import com.calletro.quickbrickplayerplugin.R
import com.calletro.quickbrickplayerplugin.VideoPlayerEvent
import com.calletro.quickbrickplayerplugin.helpers.PlayerHelper
import com.calletro.quickbrickplayerplugin.quickbrickInterface.QuickBrickPlayer
import com.calletro.quickbrickplayerplugin.utils.Arguments2
import com.calletro.quickbrickplayerplugin.utils.FocusUtils
import com.calletro.quickbrickplayerplugin.utils.PlayerStyler
import com.calletro.reactnative.utils.DataUtils
import com.calletro.session.SessionStorage
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.ui.TimeBar
import com.google.gson.JsonParser

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Receives its own player's callbacks through both Player.EventListener and
 * IPlayer.CombinedEventListener, because initPlayer attaches this instance as the listener; most
 * QuickBrickPlayer overrides below only forward to the interface's own implementation.
 */
class QuickBrickDefaultPlayerView(context: Context) : FrameLayout(context), Player.EventListener, QuickBrickPlayer, KeyEvent.Callback, IPlayer.CombinedEventListener {
    /**
     * Assigned in initPlayer during construction and released in onDetachedFromWindow; nothing
     * here creates a new instance after release.
     */
    lateinit var player: IPlayer
    /**
     * Last map passed to setPlayableItem; null until the first call.
     */
    private var playableEntry: Map<String, Any>? = null
    /**
     * Inflated without a parent and then added as this layout's child in init, so every
     * findViewById below searches this tree.
     */
    private val view: View = OSUtil.getLayoutInflater(context).inflate(R.layout.video_view, null)
    /**
     * Holds the last command string given to setPlayerState, including unrecognized strings and
     * null.
     */
    private var playerState: String? = null
    /**
     * Passed to the player negated in initPlayer and in the subtitles button handler; while true,
     * the button shows the subtitles_off icon and handleReady skips selectBestSubtitles.
     */
    private var subtitlesEnabled = false
    /**
     * Set at the end of the first handleReady, so only the first READY transition can move focus
     * to the play button; later READY states leave focus where the user put it.
     */
    private var hasFocusedControls: Boolean = false
    /**
     * Created lazily by findCachedView and keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private val titleKey = "title"
    private val summaryKey = "summary"
    /**
     * Per-second progress ticker; replaced on each non-live READY and disposed on detach.
     */
    private var progressSubscription: Disposable? = null

    override fun setInline(inline: Boolean) {}

    /**
     * Hides by alpha rather than visibility, so the controls keep their layout. It reads uiOverlay
     * when it runs, so it hides whichever overlay is active at that moment, not the one active
     * when it was posted.
     */
    private val hideOverlayTask = object : Runnable {
        override fun run() {
            uiOverlay?.alpha = 0f
        }
    }

    /**
     * Assigned in init from the inflated layout; its useController flag decides which overlay
     * uiOverlay returns.
     */
    var playerView: PlayerView
    /**
     * Null when the layout has no subtitles button; handleReady shows it only when at least one
     * subtitle track exists.
     */
    private val subtitlesButton: ImageButton?
    private val liveOverlay: ViewGroup

    /**
     * Computed on each access: the controller layout inside playerView when useController is true,
     * which handleReady sets for non-live windows, otherwise the live overlay.
     */
    private val uiOverlay: View
        get() {
            return if (playerView.useController) {
                playerView.findViewById<ConstraintLayout>(R.id.player_controller)
            } else {
                liveOverlay
            }
        }

    /**
     * A null entry or missing keys give empty text. The cached title and description views and the
     * copies inside the live overlay are all set, so both overlays show the same text.
     */
    private fun setVideoTitleSummary(entry: HashMap<String, Any>?) {
        val title = entry?.get(titleKey)?.toString() ?: ""
        val summary = entry?.get(summaryKey)?.toString() ?: ""
        val titleView = findCachedView(R.id.player_title) as TextView
        titleView.text = title
        val summaryView = findCachedView(R.id.player_description) as TextView
        summaryView.text = summary
        val liveTitleView = liveOverlay.findViewById<TextView>(R.id.player_title)
        liveTitleView.text = title
        val liveSummaryView = liveOverlay.findViewById<TextView>(R.id.player_description)
        liveSummaryView.text = summary
    }

    init {
        // Must come first: the findViewById calls below only see the inflated layout once it is
        // attached as a child.
        addView(view)
        playerView = findViewById(R.id.video_view)
        liveOverlay = findViewById(R.id.cnt_live_controls)

        // Runs after playerView is assigned, because initPlayer attaches the player to it.
        initPlayer()

        val rewindButton = playerView.findViewById<ImageButton>(R.id.exo_rew)
        val ffButton = playerView.findViewById<ImageButton>(R.id.exo_ffwd)
        var backButtonNew = playerView.findViewById<ImageButton>(R.id.back_button)

        // The back and play buttons are null-checked here, while rewind and fast-forward are used
        // directly.
        if (backButtonNew != null) {
            FocusUtils.setFocusableIcon(backButtonNew, context, R.drawable.back, R.color.focused_icon_color, R.color.unfocused_icon_color)
        }

        FocusUtils.setFocusableIcon(rewindButton, context, R.drawable.rewind, R.color.focused_icon_color, R.color.unfocused_icon_color)
        FocusUtils.setFocusableIcon(ffButton, context, R.drawable.forwards, R.color.focused_icon_color, R.color.unfocused_icon_color)

        var playButton = playerView.findViewById<ImageButton>(R.id.exo_play_pause)
        if (playButton != null) {
            FocusUtils.setFocusableIcon(playButton, context, R.drawable.pause, R.color.focused_icon_color, R.color.unfocused_icon_color)
        }

        // The initial icon follows subtitlesEnabled, which is false at this point, so the plain
        // subtitles icon is drawn.
        subtitlesButton = playerView.findViewById(R.id.subtitles_button)
        if (subtitlesButton != null) {
            FocusUtils.setFocusableIcon(subtitlesButton, context, if (subtitlesEnabled) R.drawable.subtitles_off else R.drawable.subtitles, R.color.focused_icon_color, R.color.unfocused_icon_color)
        }

        backButtonNew = playerView.findViewById<ImageButton>(R.id.back_button)
        if (backButtonNew != null) {
            FocusUtils.setFocusableBg(backButtonNew, context, R.drawable.selected, R.drawable.unselected, R.color.focused_bg_color, R.color.unfocused_bg_color)
        }

        FocusUtils.setFocusableBg(rewindButton, context, R.drawable.selected, R.drawable.unselected, R.color.focused_bg_color, R.color.unfocused_bg_color)
        FocusUtils.setFocusableBg(ffButton, context, R.drawable.selected, R.drawable.unselected, R.color.focused_bg_color, R.color.unfocused_bg_color)

        playButton = playerView.findViewById<ImageButton>(R.id.exo_play_pause)
        if (playButton != null) {
            FocusUtils.setFocusableBg(playButton, context, R.drawable.selected, R.drawable.unselected, R.color.focused_bg_color, R.color.unfocused_bg_color)
        }

        val subtitlesBgButton = playerView.findViewById<ImageButton>(R.id.subtitles_button)
        if (subtitlesBgButton != null) {
            FocusUtils.setFocusableBg(subtitlesBgButton, context, R.drawable.selected, R.drawable.unselected, R.color.focused_bg_color, R.color.unfocused_bg_color)
        }

        playButton = playerView.findViewById<ImageButton>(R.id.exo_play_pause)
        if (playButton != null) {
            // Flipping playWhenReady triggers onPlayerStateChanged, which swaps the play and pause
            // icons.
            playButton.setOnClickListener { player.playWhenReady = !player.playWhenReady }
        }

        backButtonNew = playerView.findViewById<ImageButton>(R.id.back_button)
        if (backButtonNew != null) {
            // Back is forwarded to JavaScript as a key event through sendBackKey.
            backButtonNew.setOnClickListener { sendBackKey() }
        }

        if (subtitlesButton != null) {
            subtitlesButton.setOnClickListener {
                // The flag flips first, then its negation goes to the player and the icon is
                // redrawn from the new value.
                subtitlesEnabled = !subtitlesEnabled
                player.enableSubtitles(!subtitlesEnabled)

                FocusUtils.setFocusableIcon(subtitlesButton, context, if (subtitlesEnabled) R.drawable.subtitles_off else R.drawable.subtitles, R.color.focused_icon_color, R.color.unfocused_icon_color)
            }
        }

        var progressBar = playerView.findViewById<DefaultTimeBar>(R.id.exo_progress)
        if (progressBar != null) {
            progressBar.addListener(object : TimeBar.OnScrubListener {
                override fun onScrubStart(timeBar: TimeBar, l: Long) {
                    val progressBar = playerView.findViewById<DefaultTimeBar>(R.id.exo_progress)
                    if (progressBar != null) {
                        val v = progressBar.findViewById<TextView>(R.id.exo_position)
                        v?.text = l.toString()
                    }
                }

                override fun onScrubStop(timeBar: TimeBar, l: Long, b: Boolean) {
                    val progressBar = playerView.findViewById<DefaultTimeBar>(R.id.exo_progress)
                    if (progressBar != null) {
                        val v = progressBar.findViewById<TextView>(R.id.exo_position)
                        v?.text = l.toString()
                    }
                }

                override fun onScrubMove(timeBar: TimeBar, l: Long) {
                    val progressBar = playerView.findViewById<DefaultTimeBar>(R.id.exo_progress)
                    if (progressBar != null) {
                        val v = progressBar.findViewById<TextView>(R.id.exo_position)
                        v?.text = l.toString()
                    }
                }
            })
        }

        // Stored styling for this plugin; a blank result means no custom style is available.
        val sessionStorageResult = SessionStorage.getAll("QuickBrickPlayerPlugin")

        // Default look: bold 60 sp titles and regular 25 sp descriptions on both overlays, all
        // through applyTextStyle.
        if (sessionStorageResult.isBlank()) {
            val titleView = playerView.findViewById<TextView>(R.id.player_title)
            applyTextStyle(titleView, R.font.roboto_bold, 60F)

            val summaryView = playerView.findViewById<TextView>(R.id.player_description)
            applyTextStyle(summaryView, R.font.roboto, 25F)

            val liveTitleView = liveOverlay.findViewById<TextView>(R.id.player_title)
            applyTextStyle(liveTitleView, R.font.roboto_bold, 60F)

            val liveSummaryView = liveOverlay.findViewById<TextView>(R.id.player_description)
            applyTextStyle(liveSummaryView, R.font.roboto, 25F)
        } else {
            // The stored string styles the texts of both overlays and the player view; parsing
            // throws if it is not valid JSON, and asJsonObject throws if it is not an object.
            val parser: JsonParser = JsonParser()
            val obj = parser.parse(sessionStorageResult).asJsonObject
            val titleView = playerView.findViewById<TextView>(R.id.player_title)
            val summaryView = playerView.findViewById<TextView>(R.id.player_description)
            PlayerStyler.styleTexts(obj, view.context, titleView, summaryView)
            PlayerStyler.styleTexts(obj, view.context, liveOverlay.findViewById<TextView>(R.id.player_title), liveOverlay.findViewById<TextView>(R.id.player_description))
            PlayerStyler.stylePlayerView(obj, playerView)
        }

        // Both jump by 10000 ms, the same step setPlayerState uses for RW and FF; handleRemoteKey
        // reaches these listeners through performClick.
        rewindButton.setOnClickListener { player.rw(10000) }
        ffButton.setOnClickListener { player.ff(10000) }
        // Starts in live-overlay mode; handleReady switches to the controller once it knows the
        // window is not live.
        playerView.useController = false

        liveOverlay.visibility = View.VISIBLE
        liveOverlay.requestFocus()
    }

    /**
     * Reports the seek with the position before the jump, then seeks; at 30000 ms, seekTo2(90000)
     * emits onSeek(30000, 90000).
     */
    fun seekTo2(positionMs : Long) {
        onSeek(player.currentPosition, positionMs)
        player.seekTo(positionMs)
    }

    override fun audioBecomingNoisy() {
        super<QuickBrickPlayer>.audioBecomingNoisy()
    }

    /**
     * Re-applied on every onLayout and after each setPlayableItem; IMMERSIVE_STICKY lets the bars
     * reappear briefly on a swipe and hide again.
     */
    fun hideSystemUi() {
        playerView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    fun initPlayer() {
        // The application context is handed to the player instead of this view's context.
        val playerContext = context.applicationContext
        player = PlayerExo(playerContext)
        player.enableNowPlaying(false)
        PlayerHelper.getUserAgent()?.also {
            player.userAgent = it
        }
        // With subtitlesEnabled false at construction, the player receives true here.
        player.enableSubtitles(!subtitlesEnabled)

        // Makes this view the player's listener, so the callbacks below come from this player.
        player.attach(playerView, this)
        // Playback starts as soon as a source is opened through setPlayableItem.
        player.playWhenReady = true
    }

    fun pausePlayback() {
        player.pause()
    }

    /**
     * When the overlay is already fully visible, the hide timer restarts and the key goes to the
     * children as usual. Otherwise the key only reveals the overlay and is not dispatched, so the
     * first press on a hidden overlay never triggers a control.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (toggleOverlay()) {
            return super.dispatchKeyEvent(event)
        }

        return false
    }

    fun startPlayback() {
        player.play()
    }

    /**
     * Restarts the countdown: any pending hide is removed and a fresh 5000 ms one is posted, so
     * input 3 s into a countdown pushes hiding to 5 s after that input.
     */
    fun cancelHideOverlay() {
        removeCallbacks(hideOverlayTask)
        scheduleHideOverlay()
    }

    fun scheduleHideOverlay() {
        // Does not remove an earlier post, so two calls leave two pending hides; removeCallbacks
        // in cancelHideOverlay and onDetachedFromWindow clears all of them.
        postDelayed(hideOverlayTask, 5000)
    }

    /**
     * Returns true only if the overlay was already fully opaque. Otherwise it shows the overlay
     * and moves focus, to the play button in controller mode or to the live overlay itself.
     */
    fun toggleOverlay(): Boolean {
        if (uiOverlay?.alpha == 1f) {
            cancelHideOverlay()
            return true
        } else {
            showOverlay()

            if (playerView.useController) {
                val playButton = playerView.findViewById<ImageButton>(R.id.exo_play_pause)
                if (playButton != null) {
                    playButton.requestFocus()
                }
            } else {
                uiOverlay.requestFocus()
            }

            return false
        }
    }

    fun showOverlay() {
        uiOverlay?.alpha = 1f
        scheduleHideOverlay()
    }

    /**
     * Ticks once per second on the main thread and drops ticks while the player is not playing, so
     * a paused player emits nothing.
     */
    fun createPositionObservable(): Observable<Long> {
        val p1s = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .filter { player.isPlaying }
                .map { player.currentPosition }
        return p1s
    }

    fun showBuffering() {
        setLoadingIndicator(true)
    }

    fun handleEnded() {
        onEnd()
    }

    /**
     * Handles STATE_IDLE: shows the spinner, reports a stall and then a pause at the current
     * position, and focuses the play button so the user can restart.
     */
    fun handleStalled() {
        setLoadingIndicator(true)
        onPlaybackStalled(player.currentPosition)
        val playButton = playerView.findViewById<ImageButton>(R.id.exo_play_pause)
        if (playButton != null) {
            playButton.requestFocus()
        }
        onPause(player.currentPosition)
    }

    /**
     * Runs on every READY state, including after seeks and rebuffering, so the ready, resume and
     * overlay steps repeat each time.
     */
    fun handleReady() {
        onReadyForDisplay()
        setLoadingIndicator(false)
        onResume(player.currentPosition)
        // Either restarts the hide timer or reveals the overlay, depending on its current alpha.
        toggleOverlay()

        if (!player.isCurrentWindowLive) {
            // Each non-live READY transition disposes the previous subscription and subscribes again.
            // onDetachedFromWindow disposes the latest subscription.
            progressSubscription?.dispose()
            // The subscriber reads the position, duration and buffered position again instead of
            // using the emitted value.
            progressSubscription = createPositionObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { onProgressChange(player.currentPosition, player.duration, player.bufferedPosition) }
        }

        // Live windows use the custom live overlay and hide the standard controller; non-live
        // windows do the reverse.
        playerView.useController = !player.isCurrentWindowLive
        if (!player.isCurrentWindowLive) {
            liveOverlay.visibility = View.GONE
        } else {
            liveOverlay.visibility = View.VISIBLE
            liveOverlay.requestFocus()
        }

        // load track info
        var tracks = player.trackSelector.currentMappedTrackInfo

        // Null until the track selector has mapped tracks; in that case no load or progress event
        // is sent from here.
        if (tracks != null) {
            var availableSubs = Arguments.createArray()
            var availableAudio = Arguments.createArray()
            // Fills the two arrays in place from the mapped track info.
            PlayerHelper.fillTracks(
                    tracks,
                    availableSubs,
                    availableAudio)

            // INVISIBLE rather than GONE keeps the button's space in the controller layout.
            subtitlesButton?.visibility = if (availableSubs.size() > 0) View.VISIBLE else View.INVISIBLE

            // The full load event is sent only while playback is requested; a paused READY sends a
            // single progress update instead.
            if (player.playWhenReady) {
                val videoFormat = player.videoFormat
                val duration = player.duration.toDouble()
                val position = player.currentPosition.toDouble()
                // Width and height fall back to 0 when no video format is known yet.
                val width = videoFormat?.r ?: 0
                val height = videoFormat?.s_2 ?: 0

                onLoad(duration, position, width, height, availableAudio, availableSubs, player.isCurrentWindowLive)

                // Best-subtitle selection runs only while the flag is false, the state in which
                // the player was handed true.
                if (!subtitlesEnabled){
                    player.selectBestSubtitles()
                }
            } else {
                onProgressChange(player.currentPosition, player.duration, player.bufferedPosition)
            }
        }

        if (playerView.useController) {
            if (!hasFocusedControls) {
                val playButton = playerView.findViewById<ImageButton>(R.id.exo_play_pause)

                if (playButton != null) {
                    playButton.requestFocus()
                }
            }
        }

        // Set even when no focus was moved, such as on a live first READY, so a later non-live
        // READY does not take focus either.
        hasFocusedControls = true
    }

    override fun onBuffer(position: Long) {
        super<QuickBrickPlayer>.onBuffer(position)
    }

    /**
     * Each cue is turned into a string and the list is sent as the subtitles event; an empty cue
     * list sends an empty array.
     */
    override fun onCues(cues: MutableList<Cue>) {
        var cueStrings = Arguments.createArray()
        cues.forEach {
            cueStrings.pushString("${it.a}")
        }

        val payload = Arguments2()
        payload.put("subtitles", cueStrings)
        sendEvent(VideoPlayerEvent.eventSubtitles, payload.build())
    }

    /**
     * Stops and releases the player, cancels pending hides and stops the progress ticker; nothing
     * here recreates the player, so later calls reach a released instance.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        player.stop()
        player.release()
        removeCallbacks(hideOverlayTask)
        progressSubscription?.dispose()
    }

    override fun onEnd() {
        super<QuickBrickPlayer>.onEnd()
    }

    override fun onError(errorMessage: String, exception: Exception) {
        super<QuickBrickPlayer>.onError(errorMessage, exception)
    }

    override fun onExternalPlaybackChange(isExternalPlayback: Boolean) {
        super<QuickBrickPlayer>.onExternalPlaybackChange(isExternalPlayback)
    }

    override fun onFullscreenPlayerDidDismiss() {
        super<QuickBrickPlayer>.onFullscreenPlayerDidDismiss()
    }

    override fun onFullscreenPlayerDidPresent() {
        super<QuickBrickPlayer>.onFullscreenPlayerDidPresent()
    }

    override fun onFullscreenPlayerWillDismiss() {
        super<QuickBrickPlayer>.onFullscreenPlayerWillDismiss()
    }

    override fun onFullscreenPlayerWillPresent() {
        super<QuickBrickPlayer>.onFullscreenPlayerWillPresent()
    }

    /**
     * Decides by playWhenReady rather than the isPlaying argument, so buffering while play is
     * requested still reports a resume.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (player.playWhenReady) {
            onResume(player.currentPosition)
        } else {
            onPause(player.currentPosition)
        }
    }

    /**
     * Lays out the inflated root, the player view, each of its children and the video surface to
     * the same bounds, then hides the system UI again.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        view.layout(l, t, r, b)
        playerView.layout(l, t, r, b)

        val count = playerView.childCount
        if (count >= 0) {
            for (i in 0..count) {
                playerView.getChildAt(i)?.layout(l, t, r, b)
            }
        }

        val video = playerView.videoSurfaceView
        video?.layout(l, t, r, b)

        hideSystemUi()
    }

    override fun onLoad(duration: Double, position: Double, width: Int, height: Int, audioTracks: WritableArray, textTracks: WritableArray, isLive: Boolean) {
        super<QuickBrickPlayer>.onLoad(duration, position, width, height, audioTracks, textTracks, isLive)
    }

    override fun onLoadStart(uri: String, videoType: String, isLive: Boolean) {
        super<QuickBrickPlayer>.onLoadStart(uri, videoType, isLive)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        APLogger.debug(TAG, "isLoading: $isLoading")
    }

    override fun onPause(position: Long) {
        super<QuickBrickPlayer>.onPause(position)
    }

    override fun onPlaybackRateChange(rate: Float) {
        super<QuickBrickPlayer>.onPlaybackRateChange(rate)
    }

    override fun onPlaybackStalled(position: Long) {
        super<QuickBrickPlayer>.onPlaybackStalled(position)
    }

    /**
     * The button shows the pause icon while playback is requested and the play icon otherwise;
     * then the playback state picks one handler, and a repeated state runs its handler again.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        APLogger.debug(TAG, "playbackState: $playbackState playWhenReady $playWhenReady")

        if (playWhenReady) {
            val playButton = playerView.findViewById<ImageButton>(R.id.exo_play_pause)
            if (playButton != null) {
                FocusUtils.setFocusableIcon(playButton, context, R.drawable.pause, R.color.focused_icon_color, R.color.unfocused_icon_color)
            }
        } else {
            val playButton = playerView.findViewById<ImageButton>(R.id.exo_play_pause)
            if (playButton != null) {
                FocusUtils.setFocusableIcon(playButton, context, R.drawable.play, R.color.focused_icon_color, R.color.unfocused_icon_color)
            }
        }

        when (playbackState) {
            Player.STATE_IDLE -> handleStalled()
            Player.STATE_BUFFERING -> showBuffering()
            Player.STATE_READY -> handleReady()
            Player.STATE_ENDED -> handleEnded()
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
        APLogger.debug(TAG, "Position discontinuity. Reason: $reason")
    }

    override fun onProgressChange(currentPosition: Long, duration: Long, bufferedPosition: Long, isLive: Boolean) {
        super<QuickBrickPlayer>.onProgressChange(currentPosition, duration, bufferedPosition, isLive)
    }

    override fun onReadyForDisplay() {
        super<QuickBrickPlayer>.onReadyForDisplay()
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        APLogger.debug(TAG, "repeatMode: $repeatMode")
    }

    override fun onResume(position: Long) {
        super<QuickBrickPlayer>.onResume(position)
    }

    override fun onSeek(currentPosition: Long?, seekPosition: Long) {
        super<QuickBrickPlayer>.onSeek(currentPosition, seekPosition)
    }

    /**
     * Reads the position after the seek has been applied and forwards it.
     */
    override fun onSeekProcessed() {
        val currentPos = player.currentPosition
        APLogger.debug(TAG, "onSeekProcessed: $currentPos")
        sendSeekProcessed(currentPos)
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        APLogger.debug(TAG, "shuffleModeEnabled: $shuffleModeEnabled")
    }

    /**
     * The posted block runs after this request on the UI thread, measuring exactly at the current
     * width and height and laying out at the current bounds.
     */
    override fun requestLayout() {
        super.requestLayout()
        post {
            measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
    }

    override fun sendAdEvent(event: VideoPlayerEvent, adInfo: Map<String, Any>, duration: Long) {
        super<QuickBrickPlayer>.sendAdEvent(event, adInfo, duration)
    }

    override fun sendEvent(event: VideoPlayerEvent, payload: WritableMap?) {
        super<QuickBrickPlayer>.sendEvent(event, payload)
    }

    override fun sendSeekProcessed(currentPosition: Long) {
        super<QuickBrickPlayer>.sendSeekProcessed(currentPosition)
    }

    fun setAudioLanguage(language: String?) {
        player.setAudioLanguage(language)
    }

    /**
     * toHashMap is called twice: one map is kept and opened by the player, the other feeds the
     * title and summary texts.
     */
    override fun setPlayableItem(source: ReadableMap) {
        val response = source.toHashMap()

        playableEntry = response
        setVideoTitleSummary(source.toHashMap())
        // Non-null here because it was assigned just above.
        player.open(playableEntry!!)
        hideSystemUi()
    }

    // Applies a player state command
    override fun setPlayerState(op: String?) {
        // Stored before acting; null and unrecognized strings trigger nothing, and STOP stops
        // without releasing the player.
        playerState = op

        op?.also {
            when (it) {
                "RW" -> {
                    player.rw(10000)
                }

                "FF" -> {
                    player.ff(10000)
                }

                "START" -> {
                    player.playWhenReady = true
                }

                "PAUSE" -> {
                    player.playWhenReady = false
                }

                "STOP" -> {
                    player.stop()
                }
            }
        }
    }

    /**
     * Applies the rate to the player and then reports it, so setVideoRate(1.5f) emits a rate
     * change of 1.5.
     */
    fun setVideoRate(rate: Float) {
        player.videoRate = rate
        onPlaybackRateChange(rate)
    }

    /**
     * Does nothing when the player view has no subtitle view.
     */
    fun setSubtitlesVisible(visible: Boolean) {
        val subtitleView = playerView.subtitleView

        if (subtitleView != null) {
            subtitleView.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Used only for the default style; the size is in scaled pixels, so it follows the user's font
     * scale, and the color is fixed.
     */
    fun applyTextStyle(textView: TextView, fontResId: Int, fontSize: Float) {
        textView.typeface = ResourcesCompat.getFont(view.context, fontResId)
        textView.setTextColor(Color.parseColor("#EFEFEF"))
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
    }

    // Maps remote media keys to the player controls
    fun handleRemoteKey(op: ReadableMap?) {
        // Only acts in controller mode, so live windows ignore these remote keys.
        if (!playerView.useController) {
            return
        }

        playerView.f()

        // A null map gives a null code, which matches no branch.
        val code = op?.getInt("keyCode")

        when (code) {
            // Clicks reuse the listeners set in init; rewind here runs player.rw(10000).
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                val rewindButton = playerView.findViewById<ImageButton>(R.id.exo_rew)
                rewindButton.performClick()
            }

            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                val ffButton = playerView.findViewById<ImageButton>(R.id.exo_ffwd)
                ffButton.performClick()
            }

            // Its listener flips playWhenReady.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                val playPause = playerView.findViewById<ImageButton>(R.id.exo_play_pause)
                playPause.performClick()
            }

            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                playerView.findViewById<View>(R.id.exo_prev)
            }

            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                playerView.findViewById<View>(R.id.exo_next)
            }
        }
    }

    fun setSubtitlesLanguage2(language: String?) {
        player.setSubtitlesLanguage(language)
    }

    override fun onTimelineChanged(timeline: Timeline, manifest: Any?, reason: Int) {
        APLogger.debug(TAG, "timeline: ${timeline.a()}")
    }

    override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
        APLogger.debug(TAG, "trackGroups: ${trackGroups.length}")
    }

    /**
     * Logs the failure and forwards its message and the exception as an error event.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        APLogger.error(TAG, "onPlayerError error: ${error.localizedMessage}", error)
        onError(error.localizedMessage !!, error)
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        APLogger.debug(TAG, "playbackParameters: ${playbackParameters.a}")
    }

    /**
     * Emits onTvKeyDown to JavaScript with the back key code and a "code" entry; the context must
     * be a ReactContext or the cast throws.
     */
    fun sendBackKey() {
        val event = WritableNativeMap()
        DataUtils.pushToReactMap(event, "keyCode", KeyEvent.KEYCODE_BACK)
        DataUtils.pushToReactMap(event,"code", "")

        (context as ReactContext).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("onTvKeyDown", event)
    }

    /**
     * Showing the spinner also reports a buffer event at the current position; hiding it sends
     * nothing.
     */
    fun setLoadingIndicator(visible: Boolean) {
        if (visible) {
            onBuffer(player.currentPosition)
            (findCachedView(R.id.exo_player_progress_bar) as ProgressBar).visibility = View.VISIBLE
        } else {
            (findCachedView(R.id.exo_player_progress_bar) as ProgressBar).visibility = View.GONE
        }
    }

    /**
     * A lookup that finds nothing stores null, so a missing view is searched again on the next
     * call, while a view found once is reused.
     */
    fun findCachedView(resId: Int): View? {
        if (this.viewCache == null) {
            this.viewCache = HashMap()
        }

        var view = viewCache!![resId]
        if (view == null) {
            view = findViewById(resId)
            viewCache!![resId] = view
        }

        return view
    }

    companion object {
        private const val TAG = "QuickBrickDefaultPlayerView"
    }

    /**
     * Returns this layout itself as the player's view.
     */
    override fun getPlayerView(): View {
        return this;
    }
}
