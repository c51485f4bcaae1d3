/*
 * Hosts a Kaltura player inside a React Native view for TV and drives its on-screen controls. The
 * constructor inflates the layout, creates and attaches the player, and wires focus styling and
 * click handlers. Hardware keys and JS key events trigger the same seek and play/pause calls, and
 * a delayed runnable fades the controller out after inactivity. Player callbacks arrive through
 * IPlayer.CombinedEventListener and are forwarded to JS through the QuickBrickPlayer event
 * methods. While on-demand content plays, a one-second Rx subscription pushes progress to JS and
 * to the time bar until it is disposed on the next ready event or on detach.
 */
package com.calletro.kalturaplugin.react.tv

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle

import com.calletro.kalturaplugin.api.IPlayer
import com.calletro.kalturaplugin.KalturaPlayerPlugin
import com.calletro.kalturaplugin.api.PlayerTracksState
import com.calletro.kalturaplugin.api.VideoPlayerEvent
import com.calletro.kalturaplugin.kaltura.PlayerKaltura
import com.calletro.kalturaplugin.R
import com.calletro.kalturaplugin.react.utility.ReactArgumentsBuilder
import com.calletro.kalturaplugin.helper.ZappFonts
import com.calletro.kalturaplugin.helper.setFocusableBg
import com.calletro.kalturaplugin.helper.setFocusableIcon
import com.calletro.kalturaplugin.react.QuickBrickPlayer
import com.calletro.kalturaplugin.react.utility.Shared
import com.calletro.reactnative.utils.ContainersUtil
import com.calletro.reactnative.utils.DataUtils.Companion.pushToReactMap
import com.calletro.session.SessionStorage
import com.calletro.util.OSUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.kaltura.android.exoplayer2.text.Cue
import com.kaltura.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.TimeBar
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PlayerEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Acts as the React-facing player view and also as the listener the player reports to, because
 * initializePlayer attaches the player with this instance.
 */
class QBKalturaTvPlayerView(context: Context) :
    FrameLayout(context),
    QuickBrickPlayer,
    KeyEvent.Callback,
    IPlayer.CombinedEventListener {

    companion object {
        const val TAG = "KalturaPlayerView"
        /**
         * Inactivity delay, 5000 ms, before the posted runnable hides the controller.
         */
        const val UIHideDelayInMs = 5000L
        /**
         * Seek step passed to ff and rw by the on-screen buttons, media keys and the FF/RW
         * commands of setPlayerState.
         */
        const val playerSeekTime = 10000L
    }

    /**
     * Map keys read from the playable item to fill the title and description labels.
     */
    private val keyTitle = "title"
    private val keySummary = "summary"
    /**
     * Last command string given to setPlayerState; it is stored even when the command matches no
     * branch.
     */
    private var currentState: String? = null

    /**
     * Assigned only in initializePlayer or setPlayer; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var player: IPlayer
    private lateinit var playerLayout: RelativeLayout

    private var btnSubtitles: ImageButton? = null

    lateinit var view: View

    /**
     * Set to true once the hide runnable has run; nothing in this class sets it back to false, so
     * setControlsLogic's restart branch applies from then on.
     */
    private var isDelayRunning = false

    /**
     * Starts false, so subtitles are enabled at first and the subtitles icon starts in its "on"
     * form; the subtitles button toggles it.
     */
    private var subtitlesOff = false

    /**
     * Last source map given to setPlayableItem, kept so player.open receives the same entry.
     */
    private var entry: Map<String, Any>? = null

    /**
     * The exo_progress time bar, updated by onPositionUpdate on each progress tick.
     */
    var progressBar: DefaultTimeBar? = null
    /**
     * Progress subscription created in videoReady; it is disposed before a new one is made and
     * again on detach.
     */
    var playbackProgressObservable: Disposable? = null

    private lateinit var runnable: Runnable

    init {
        view = OSUtil.getLayoutInflater(context)
            .inflate(
                R.layout.kaltura_tv_video_view, null
            )
        this.addView(view)
        playerLayout = findViewById(R.id.kaltura_player_video_view)

        // Runs after playerLayout is found because the player attaches its video surface to that
        // layout. If KalturaPlayerPlugin.instance is null the player is left unset.
        initializePlayer()

        val rewindButton = view.findViewById<ImageButton>(R.id.exo_rew)
        val fastForwardButton = view.findViewById<ImageButton>(R.id.exo_ffwd)
        val backButton = view.findViewById<ImageButton>(R.id.back_button)

        // Back, play/pause and subtitles lookups are null-checked, while rewind and fast-forward
        // are passed straight through.
        backButton?.also {
            setFocusableIcon(
                iconView = it,
                context = context,
                idUnfocused = R.drawable.back,
                idFocused = R.color.focused_icon_color,
                idNotFocusedColor = R.color.unfocused_icon_color
            )
        }

        setFocusableIcon(
            iconView = rewindButton,
            context = context,
            idUnfocused = R.drawable.rewind,
            idFocused = R.color.focused_icon_color,
            idNotFocusedColor = R.color.unfocused_icon_color
        )

        setFocusableIcon(
            iconView = fastForwardButton,
            context = context,
            idUnfocused = R.drawable.forwards,
            idFocused = R.color.focused_icon_color,
            idNotFocusedColor = R.color.unfocused_icon_color
        )

        val playPauseButton = view.findViewById<ImageButton>(R.id.exo_play_pause)
        playPauseButton?.also {
            setFocusableIcon(
                iconView = it,
                context = context,
                idUnfocused = R.drawable.pause,
                idFocused = R.color.focused_icon_color,
                idNotFocusedColor = R.color.unfocused_icon_color
            )
        }

        // Kept in a field so videoReady and onTracksChanged can hide the button when no text
        // tracks exist.
        btnSubtitles = view.findViewById(R.id.subtitles_button)

        btnSubtitles?.also {
            setFocusableIcon(
                iconView = it,
                context = context,
                idUnfocused = if (subtitlesOff) R.drawable.subtitles_off else R.drawable.subtitles,
                idFocused = R.color.focused_icon_color,
                idNotFocusedColor = R.color.unfocused_icon_color
            )
        }

        //FOCUS BACKGROUND
        backButton?.also {
            setFocusableBg(
                view = it,
                context = context,
                idUnfocusedBg = R.drawable.selected,
                idFocusedBg = R.drawable.unselected,
                idFocusedColorCircle = R.color.focused_bg_color,
                idNotFocusedColorCircle = R.color.unfocused_bg_color
            )
        }

        setFocusableBg(
            view = rewindButton,
            context = context,
            idUnfocusedBg = R.drawable.selected,
            idFocusedBg = R.drawable.unselected,
            idFocusedColorCircle = R.color.focused_bg_color,
            idNotFocusedColorCircle = R.color.unfocused_bg_color
        )

        setFocusableBg(
            view = fastForwardButton,
            context = context,
            idUnfocusedBg = R.drawable.selected,
            idFocusedBg = R.drawable.unselected,
            idFocusedColorCircle = R.color.focused_bg_color,
            idNotFocusedColorCircle = R.color.unfocused_bg_color
        )

        playPauseButton?.also {
            setFocusableBg(
                view = it,
                context = context,
                idUnfocusedBg = R.drawable.selected,
                idFocusedBg = R.drawable.unselected,
                idFocusedColorCircle = R.color.focused_bg_color,
                idNotFocusedColorCircle = R.color.unfocused_bg_color
            )
        }

        btnSubtitles?.also {
            setFocusableBg(
                view = it,
                context = context,
                idUnfocusedBg = R.drawable.selected,
                idFocusedBg = R.drawable.unselected,
                idFocusedColorCircle = R.color.focused_bg_color,
                idNotFocusedColorCircle = R.color.unfocused_bg_color
            )
        }

        // Fades the controller by setting alpha to 0 rather than changing visibility, and only
        // when OSUtil.isTv() holds; setControlsLogic later reads that alpha to decide whether a
        // key should reveal the controls.
        runnable = Runnable {
            if (OSUtil.isTv()) {
                view.findViewById<ConstraintLayout>(R.id.kaltura_player_controller).alpha = 0f
            }
            isDelayRunning = true
        }

        playPauseButton?.apply {
            // Toggles the requested play state; the icon swap happens later in
            // onKalturaStateChanged through updatePlayPauseButton.
            setOnClickListener { player.setPlayWhenReady(!player.getPlayWhenReady()) }
        }

        backButton?.apply {
            setOnClickListener { backButtonPressed() }
        }

        btnSubtitles?.apply {
            setOnClickListener {
                // Flips the flag first so that the player call and the redrawn icon both see the
                // new state.
                subtitlesOff = !subtitlesOff
                player.enableSubtitles(!subtitlesOff)

                view.findViewById<ImageButton>(R.id.subtitles_button)?.also {
                    setFocusableIcon(
                        iconView = it,
                        context = context,
                        idUnfocused = if (subtitlesOff) R.drawable.subtitles_off else R.drawable.subtitles,
                        idFocused = R.color.focused_icon_color,
                        idNotFocusedColor = R.color.unfocused_icon_color
                    )
                }
            }
        }

        view.findViewById<DefaultTimeBar>(R.id.exo_progress)?.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) {
                view.findViewById<View>(R.id.exo_progress)?.findViewById<TextView>(R.id.exo_position)?.text =
                    position.toString()
            }

            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                view.findViewById<View>(R.id.exo_progress)?.findViewById<TextView>(R.id.exo_position)?.text =
                    position.toString()
            }

            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                view.findViewById<View>(R.id.exo_progress)?.findViewById<TextView>(R.id.exo_position)?.text =
                    position.toString()
            }
        })

        //SET THE FONT DATA
        val sessionMap =
            SessionStorage.getAll("QuickBrickPlayerPlugin")
        // If no session data is stored under "QuickBrickPlayerPlugin", the title and description
        // fall back to bundled Roboto fonts at 60sp and 25sp; otherwise ZappFonts styles the view.
        if (sessionMap.isNullOrBlank()) {
            val playerTitle: TextView = view.findViewById(R.id.player_title)
            setDefaultFont(playerTitle, R.font.roboto_bold, 60f)

            val playerDescription: TextView = view.findViewById(R.id.player_description)
            setDefaultFont(playerDescription, R.font.roboto, 25f)
        } else {
            ZappFonts(view, view.context)
        }

        rewindButton.apply {
            setOnClickListener { player.rw(playerSeekTime) }
        }
        fastForwardButton.apply {
            setOnClickListener { player.ff(playerSeekTime) }
        }

        progressBar = view.findViewById<DefaultTimeBar>(R.id.exo_progress)
    }

    /**
     * Emits "onTvKeyDown" with keyCode 4 and an empty code through RCTDeviceEventEmitter, so the
     * press is handed to the JS side as a key event. The cast requires the view's context to be a
     * ReactContext.
     */
    private fun backButtonPressed() {
        val map = WritableNativeMap().apply {
            pushToReactMap(this, "keyCode", 4)
            pushToReactMap(this, "code", "")
        }
        (context as ReactContext).getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("onTvKeyDown", map)
    }

    private fun hideController() {
        // Posts the hide runnable without removing earlier posts; restartTimer removes them first.
        postDelayed(runnable, UIHideDelayInMs)
    }

    @SuppressLint("InlinedApi")
    private fun hideSystemUi() {
        // Sets low profile, fullscreen, hidden navigation and immersive sticky together with
        // layout stable, so status and navigation bars stay hidden and the layout does not shift
        // when they reappear briefly.
        playerLayout.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    private fun initializePlayer() {
        val instance = KalturaPlayerPlugin.instance ?: return
        player = PlayerKaltura(
            context.applicationContext,
            instance.partnerId,
            instance.isAutoFitEnabled,
            instance.type
        )
        // Now-playing is disabled, the subtitle state follows subtitlesOff, and playback is set to
        // start as soon as the player is ready.
        player.apply {
            enableNowPlaying(false)
            enableSubtitles(!subtitlesOff)
            attach(playerLayout, this@QBKalturaTvPlayerView)
            setPlayWhenReady(true)
        }
    }

    /**
     * Handles key events sent from JS. It moves focus to play/pause, then clicks the matching
     * button so the same click listeners run. A null map or an unlisted key code only changes
     * focus.
     */
    fun onKeyChanged(data: ReadableMap?) {
        view.findViewById<ImageButton>(R.id.exo_play_pause)?.requestFocus()
        when (data?.getInt("keyCode")) {
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> view.findViewById<ImageButton>(R.id.exo_ffwd)
                .performClick()
            KeyEvent.KEYCODE_MEDIA_REWIND -> view.findViewById<ImageButton>(R.id.exo_rew)
                .performClick()
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> view.findViewById<ImageButton>(R.id.exo_play_pause)
                .performClick()
        }
    }

    /**
     * When buffering starts it also reports onBuffer with the current position; in both cases it
     * toggles the spinner view.
     */
    private fun isBuffering(isBuffering: Boolean) {
        if (isBuffering) {
            onBuffer(player.getCurrentPosition(), true)
            findViewById<ProgressBar>(R.id.exo_player_progress_bar).visibility = View.VISIBLE
        } else {
            findViewById<ProgressBar>(R.id.exo_player_progress_bar).visibility = View.GONE
        }
    }

    /**
     * Removes pending hide posts before posting a fresh one, so the 5000 ms countdown starts over
     * from the current key press.
     */
    private fun restartTimer() {
        removeCallbacks(runnable)
        hideController()
    }

    /**
     * Decides how a key press affects the controller and whether to pass the key on. Alpha 1 after
     * a hide has run: restart the timer and return true. Alpha 0: show the controller and return
     * false, so the first press only reveals the controls. Otherwise: post a hide and return true.
     */
    private fun setControlsLogic(): Boolean {
        if ((view.findViewById<ConstraintLayout>(R.id.kaltura_player_controller)).alpha == 1f && isDelayRunning)
            restartTimer()
        else {
            if ((view.findViewById<ConstraintLayout>(R.id.kaltura_player_controller)).alpha == 0f) {
                showController()
                return false
            }

            hideController()
        }
        return true
    }

    /**
     * The parameter shadows the view field, so the font context comes from this.view.
     */
    private fun setDefaultFont(view: TextView, font: Int, textSize: Float) {
        view.typeface = ResourcesCompat.getFont(this.view.context, font)
        view.setTextColor(Color.parseColor("#EFEFEF"))
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
    }

    /**
     * Missing keys give empty labels; any value type is shown through toString.
     */
    private fun setVideoTitleSummary(data: HashMap<String, Any>) {
        var title = data[keyTitle]?.toString()
        var summary = data[keySummary]?.toString()

        findViewById<TextView>(R.id.player_title).text = title ?: ""
        findViewById<TextView>(R.id.player_description).text = summary ?: ""
    }

    private fun showController() {
        (view.findViewById<ConstraintLayout>(R.id.kaltura_player_controller)).alpha = 1f
    }

    /**
     * Ticks every second on the main thread and emits only while the player is playing, so paused
     * or buffering content sends no progress.
     */
    private fun timeUpdate(): Observable<Long> {
        return Observable.interval(
            1,
            TimeUnit.SECONDS,
            AndroidSchedulers.mainThread()
        )
            .filter { player.isPlaying() }
            .map { player.getCurrentPosition() }
    }

    private fun updatePlayPauseButton(playWhenReady: Boolean) {
        if (playWhenReady) {
            view.findViewById<ImageButton>(R.id.exo_play_pause)?.also {
                setFocusableIcon(
                    iconView = it,
                    context = context,
                    idUnfocused = R.drawable.pause,
                    idFocused = R.color.focused_icon_color,
                    idNotFocusedColor = R.color.unfocused_icon_color
                )
            }
        } else {
            view.findViewById<ImageButton>(R.id.exo_play_pause)?.also {
                setFocusableIcon(
                    iconView = it,
                    context = context,
                    idUnfocused = R.drawable.play,
                    idFocused = R.color.focused_icon_color,
                    idNotFocusedColor = R.color.unfocused_icon_color
                )
            }
        }
    }

    /**
     * Shows the spinner and reports buffering with the current position.
     */
    private fun videoBuffering() {
        isBuffering(true)
    }

    private fun videoFinished() {
        onEnd()
    }

    /**
     * Treats idle as stalled and paused: it shows the spinner, reports a stall and a pause at the
     * current position, and moves focus to play/pause so the remote can restart playback.
     */
    private fun videoIdle() {
        isBuffering(true)
        onPlaybackStalled(player.getCurrentPosition())
        view.findViewById<ImageButton>(R.id.exo_play_pause)?.requestFocus()
        onPause(player.getCurrentPosition(), TAG)
    }

    /**
     * Runs on each canPlay event. It hides the spinner, reports display and resume, and applies
     * the controller key logic. For content that is not live it replaces the progress
     * subscription. It then publishes the track lists.
     */
    private fun videoReady() {
        onReadyForDisplay()
        isBuffering(false)
        onResume(player.getCurrentPosition(), TAG)
        setControlsLogic()
        if (!player.isCurrentWindowLive()) {
            // Disposes any earlier subscription so repeated canPlay events leave one ticker
            // running.
            playbackProgressObservable?.dispose()
            playbackProgressObservable =
                timeUpdate()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { ignored ->
                        player.apply {
                            onProgressChange(getCurrentPosition(), getBufferedPosition(), getSeekableDuration(), getDuration())
                            onPositionUpdate(getCurrentPosition(), getBufferedPosition(), getDuration())
                        }
                    })
        }

        player.apply {
            getTracksState()?.also { trackInfo ->
                val audioTracks = Arguments.createArray()
                val textTracks = Arguments.createArray()
                val videoTracks = Arguments.createArray()

                // Fills the three React arrays from the player's track state; the text array also
                // decides whether the subtitles button is shown.
                Shared.collectTracks(trackInfo, audioTracks, textTracks, videoTracks)

                btnSubtitles?.apply {
                    visibility = if (textTracks.size() == 0) INVISIBLE else VISIBLE
                }

                // With autoplay requested, sends onLoad with the video size (0 when no format is
                // known) and picks the device language's text track unless subtitles are off.
                // Otherwise only a progress update is sent.
                if (player.getPlayWhenReady()) {
                    with(player) {
                        onLoad(
                            getDuration(),
                            getCurrentPosition(),
                            getSeekableDuration(),
                            getVideoFormat()?.width ?: 0,
                            getVideoFormat()?.height ?: 0,
                            audioTracks,
                            textTracks,
                            videoTracks,
                            isCurrentWindowLive()
                        )
                    }
                    if (!subtitlesOff) {
                        player.setTextLanguage(Locale.getDefault().language)
                    }
                } else {
                    val position = player.getCurrentPosition()
                    val duration = player.getDuration()
                    val bufferedPosition = player.getBufferedPosition()
                    onProgressChange(position, bufferedPosition, player.getSeekableDuration(), duration)
                }
            }
        }
    }

    /**
     * Media keys act on the player directly once it is ready, show the controller and consume the
     * event, bypassing setControlsLogic. Every other event, including key-up events, goes through
     * setControlsLogic. It is passed to children only when that returns true.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (player.isReady() && event != null && event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                KeyEvent.KEYCODE_MEDIA_REWIND,
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    when (event.keyCode) {
                        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> player.ff(playerSeekTime)
                        KeyEvent.KEYCODE_MEDIA_REWIND -> player.rw(playerSeekTime)
                        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> player.setPlayWhenReady(
                            !player.getPlayWhenReady())
                    }
                    showController()
                    return true
                }
            }
        }
        return if (setControlsLogic())
            super.dispatchKeyEvent(event)
        else false
    }

    override val playerView: View
        get() = this

    /**
     * Fills the title and description, opens the item and hides the system bars. entry is assigned
     * just before open, so the non-null assertion reads the new map.
     */
    override fun setPlayableItem(source: ReadableMap) {
        entry = source.toHashMap()
        source.toHashMap().also {
            setVideoTitleSummary(it)
        }

        player.open(entry!!)

        hideSystemUi()
    }

    /**
     * Maps string commands from the host onto player calls; unlisted strings and null change
     * nothing on the player.
     */
    fun setPlayerState(playerState: String?) {
        currentState = playerState
        when (playerState) {
            "FF" -> player.ff(playerSeekTime)
            "RW" -> player.rw(playerSeekTime)
            "PAUSE" -> player.setPlayWhenReady(false)
            "START" -> player.setPlayWhenReady(true)
            "STOP" -> player.stop()
        }
    }

    override fun setInline(isInline: Boolean) {
    }

    override fun setPiPAllowed(allowed: Boolean) {
    }

    override fun enterPiPIfNecessary() {
    }

    override fun onPipLifecycleStateChange(lifecycle: Lifecycle.State) {
    }

    /**
     * Stops and releases the player and cancels pending UI and progress updates
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        player.stop()
        player.release()
        removeCallbacks(runnable)
        playbackProgressObservable?.dispose()
    }

    /**
     * Sends the current cue texts to JS as a "subtitles" array; an empty cue list sends an empty
     * array.
     */
    override fun onCues(cues: List<Cue>) {
        val subtitles = Arguments.createArray()
        cues.forEach {
            subtitles.pushString(it.text.toString())
        }
        sendEvent(
            VideoPlayerEvent.eventSubtitles,
            ReactArgumentsBuilder()
                .putArray("subtitles", subtitles)
                .build()
        )
    }

    override fun onTracksChanged(tracks: PlayerTracksState) {
        btnSubtitles?.apply {
            // Hides the subtitles button with INVISIBLE, so it keeps its layout space.
            val hasSubtitles = tracks.listText.isNotEmpty()
            visibility = if (hasSubtitles == true) VISIBLE else INVISIBLE
        }
    }

    /**
     * Feeds the time bar from the progress ticks in videoReady.
     */
    private fun onPositionUpdate(position: Long, bufferedPosition: Long, duration: Long) {
        progressBar?.apply {
            setPosition(position);
            setBufferedPosition(bufferedPosition);
            setDuration(duration);
        }
    }

    /**
     * onError needs an Exception. When the error carries none, or carries a Throwable that is not
     * an Exception, a bare Exception is used. A null message becomes an empty string.
     */
    override fun onKalturaError(error: PKError) {
        var exception = error.exception as? Exception
        if (exception == null) {
            exception = Exception()
        }
        onError(error.message ?: "", exception)
    }

    override fun onKalturaStateChanged(eventType: PlayerEvent.Type, playWhenReady: Boolean) {
        Log.d(
            TAG, "onKalturaStateChanged " +
                    "onPlayerStateChanged playWhenReady $playWhenReady state $eventType"
        )
        // The icon is redrawn on every state event, before the event type is handled, so it
        // follows playWhenReady even for unhandled types.
        updatePlayPauseButton(playWhenReady)

        when (eventType) {
            PlayerEvent.canPlay -> videoReady()
            PlayerEvent.ended -> videoFinished()
            PlayerEvent.play -> onResume(player.getCurrentPosition(), TAG)
            PlayerEvent.pause -> onPause(player.getCurrentPosition(), TAG)
            else -> {}
        }
    }

    override fun onAdEvent(adEvent: VideoPlayerEvent, mapAdInfo: Map<String, Any?>?) {
        sendEvent(
            adEvent,
            ContainersUtil.toRN(mapAdInfo ?: emptyMap())
        )
    }

    /**
     * Player buffer callbacks share isBuffering with the state handlers, so spinner and onBuffer
     * reporting stay in one place.
     */
    override fun onBuffer(isBufferStarted: Boolean) = isBuffering(isBufferStarted)

    /**
     * Explicitly uses QuickBrickPlayer's implementation of onSeek.
     */
    override fun onSeek(seekStartPosition: Long, seekEndPosition: Long, bufferedPosition: Long, duration: Long, initiatedByUser: Boolean) =
        super<QuickBrickPlayer>.onSeek(seekStartPosition, seekEndPosition, bufferedPosition, duration, initiatedByUser)

    /**
     * Forwards completed seeks to JS through sendSeekProcessed with the same arguments.
     */
    override fun onSeekCompleted(position: Long, bufferedPosition: Long, duration: Long, initiatedByUser: Boolean) =
        sendSeekProcessed(position, bufferedPosition, duration, initiatedByUser)

    override fun onQualityChange(info: IPlayer.QualityInfo) {
    }

    override fun onContentResumed() {
    }

    /**
     * Explicitly uses QuickBrickPlayer's implementation of onPlaybackRateChange.
     */
    override fun onPlaybackRateChange(rate: Float) = super<QuickBrickPlayer>.onPlaybackRateChange(rate)

    fun getPlayerLayout(): RelativeLayout {
        return playerLayout
    }

    /**
     * Replaces only the layout reference used by hideSystemUi and getPlayerLayout. It does not
     * re-attach the player to the new layout.
     */
    fun setPlayerView(playerView: RelativeLayout) {
        this.playerLayout = playerView
    }

    fun getPlayer(): IPlayer {
        return player
    }

    /**
     * Replaces the player used by all handlers. It does not attach it or register this view as its
     * listener.
     */
    fun setPlayer(player: IPlayer) {
        this.player = player
    }

}
