package com.calletro.quickbrickplayerplugin.react

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.api.PiPHandler
import com.calletro.quickbrickplayerplugin.api.VideoPlayerEvent
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.quickbrickplayerplugin.playerexo.PlayerExo
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.ui.PlayerView
import com.calletro.quickbrickplayerplugin.R
import com.calletro.kalturaplugin.api.PlayerTracksState as TracksState
import playerholder.PlayerHolder
import subtitles.SubtitleSettings
import playerutils.PlayerUtils

import java.util.HashMap

/**
 * A FrameLayout that hosts an ExoPlayer PlayerView and shares one IPlayer through PlayerHolder's
 * live data. It registers itself as that player's event listener and as an activity lifecycle
 * observer, and passes playback, track and PiP state to React Native through the QuickBrickPlayer
 * methods. Precondition: the view must be created with a ThemedReactContext, because several
 * methods cast context to it unconditionally.
 */
class QuickBrickDefaultPlayerView(context: Context) :
    FrameLayout(context),
    QuickBrickPlayer,
    IPlayer.CombinedEventListener,
    Observer<IPlayer?>,
    LifecycleEventObserver {

    /**
     * Assigned in inflate(), which init calls first, so inflate must stay ahead of every other
     * use.
     */
    private lateinit var playerView: PlayerView
    /**
     * Taken from the holder in init, replaced on every live-data change in onChanged, and set to
     * null in onDetachedFromRN, which is why every use is null-guarded.
     */
    var player: IPlayer?
    private var buffering: Boolean = false
    /**
     * Holds the last item from setPlayableItem, or the player's own entry when onChanged finds
     * media already playing. onChanged uses it to decide whether to reopen or only re-report.
     */
    private var entryMap: Map<String, Any>? = null
    private var pipHandler: PiPHandler? = null
    /**
     * Defaults to false, so enterPiPIfNecessary does nothing until setPiPAllowed(true) is called.
     */
    private var pipAllowed: Boolean = false
    /**
     * Built lazily by senderAdapterFor and kept until resetSenderAdapter clears it.
     */
    private var senderPluginAdapter: SenderPluginAdapter? = null
    /**
     * Records whether the activity was in PiP at the last lifecycle check.
     * onPipLifecycleStateChange compares the current mode with it to choose between enter, exit
     * and close events.
     */
    var isPlayerInPipState: Boolean = false
    private var holder: PlayerHolder
    private var playerContainerView: View? = null

    var playerId: String = ""
    /**
     * Read by applyUiFlags: true keeps the system UI visible, false hides it in immersive mode.
     */
    private var inlinePlayback: Boolean = true

    var accessibilityProps: HashMap<String, Any> = HashMap()

    init {
        inflate()
        holder = PlayerHolder.getInstance()
        // A PlayerExo is created only when the holder has no player, so a player built for an
        // earlier view is reused. It is built with the application context, not the React context.
        if (holder.playerLiveData.value == null) {
            holder.playerLiveData.value = PlayerExo(context.applicationContext)
        }
        player = holder.playerLiveData.value

        holder.init()

        // Starts true. setPlayableItem later narrows it to TV devices or non-audio entries.
        keepScreenOn = true

        // A user agent is set only when PlayerUtils returns a non-null one.
        PlayerUtils.playerAgent()?.also {
            player?.setUserAgent(it)
        }

        // The same pixel offset is used for all four sides of the subtitle view.
        with(context.resources.getDimensionPixelOffset(R.dimen.subtitles_padding)) {
            playerView.subtitleView?.setPadding(this, this, this, this)
        }
        playerView.subtitleView?.visibility = View.INVISIBLE

        // Passing this as the listener routes the player callbacks below to this view.
        player?.also { it.attach(playerView, this) }

        // Posted, so it runs after the constructor has finished, not during it.
        post { enableSubtitlesFor(this) }

        applyUiFlags()

        ((context as ThemedReactContext).getCurrentActivity() as? AppCompatActivity)?.also {
            it.lifecycle.addObserver(this)
        }
    }

    /**
     * After the normal request, a measure and layout pass is posted that uses the view's current
     * size and bounds.
     */
    override fun requestLayout() {
        super.requestLayout()
        // Run an explicit measure and layout pass after the request
        post(requestLayoutRunnable)
    }

    /**
     * The texture layout is used on the device that isFireTvStick matches, the surface layout
     * everywhere else. Either layout must contain a PlayerView with id video_view, or the cast
     * below fails.
     */
    private fun inflate() {
        val inflater = OSUtil.getLayoutInflater(context)
        playerContainerView =
            inflater.inflate(
                if (isFireTvStick()) R.layout.video_view_texture else R.layout.video_view_surface,
                null
            );
        playerView = playerContainerView!!.findViewById<View>(R.id.video_view) as PlayerView
        addView(playerContainerView)
    }

    /**
     * Created once, so every post from requestLayout reuses the same runnable.
     */
    private val requestLayoutRunnable = Runnable { measureAndLayout(this) }

    /**
     * Measures with EXACTLY specs at the current size, then lays out at the existing bounds. For
     * example, a 1920x1080 view is measured at exactly 1920x1080 and keeps its left, top, right
     * and bottom.
     */
    private fun measureAndLayout(view: QuickBrickDefaultPlayerView){
        view.measure(
            MeasureSpec.makeMeasureSpec(
                view.width,
                MeasureSpec.EXACTLY
            ),
            MeasureSpec.makeMeasureSpec(view.height, MeasureSpec.EXACTLY)
        )
        view.layout(view.left, view.top, view.right, view.bottom)
    }

    /**
     * Does nothing when the player has no track state, so neither onLoad nor the progress update
     * is sent. A missing video format is reported as 0x0.
     */
    private fun notifyLoad(it: IPlayer) {
        it.getTracksState()?.also { tracksState ->
            val subtitleTracks = Arguments.createArray()
            val audioTracks = Arguments.createArray()
            val videoTracks = Arguments.createArray()

            PlayerUtils.fillTrackArrays(tracksState, audioTracks, subtitleTracks, videoTracks)

            val videoFormat = it.getVideoFormat()
            val contentDuration = it.getContentDuration()
            val position = it.getContentPosition()
            val isLive = it.isCurrentWindowLive()
            val bufferedPosition = it.getBufferedPosition()
            val seekableDuration = it.getContentSeekableDuration()

            onLoad(
                contentDuration,
                position,
                seekableDuration,
                videoFormat?.width ?: 0,
                videoFormat?.height ?: 0,
                audioTracks,
                subtitleTracks,
                videoTracks,
                isLive
            )

            // Follows the load event with a progress update built from the same snapshot of
            // values.
            onProgressUpdate(position, bufferedPosition, seekableDuration, contentDuration, isLive)
        }
    }

    override fun setPiPAllowed(allowed: Boolean) {
        pipAllowed = allowed
    }

    override fun setInline(inline: Boolean) {
        inlinePlayback = inline
    }

    /**
     * Both branches set short-edges cutout mode on API 28 and higher; only the system UI flags
     * differ. It runs from init, play, pause, onLayout and setPlayableItem, so the flags are
     * applied again after each of these.
     */
    private fun applyUiFlags() {
        if (inlinePlayback) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (((context as ThemedReactContext).getCurrentActivity() as? Activity)?.window?.attributes)?.also {
                    it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
            systemUiVisibility = SYSTEM_UI_FLAG_VISIBLE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (((context as ThemedReactContext).getCurrentActivity() as? Activity)?.window?.attributes)?.also {
                    it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
            }
            // Hides the status and navigation bars. Sticky immersive mode brings them back only
            // for a short time after a swipe.
            systemUiVisibility =
                (SYSTEM_UI_FLAG_LOW_PROFILE
                        or SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or SYSTEM_UI_FLAG_FULLSCREEN
                        or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    fun pause() {
        applyUiFlags()
        player?.pause()
    }

    fun play() {
        applyUiFlags()
        player?.play()
    }

    fun setResizeMode(resizeMode: Int) {
        playerView.resizeMode = resizeMode
    }

    /**
     * Needs a current activity. The PiPHandler is created on the first call and reused afterwards.
     */
    override fun enterPiPIfNecessary() {
        if (pipAllowed) {
            (context as ThemedReactContext).currentActivity?.also { activity ->
                if (pipHandler == null) {
                    pipHandler = PiPHandler(activity, this)
                }
                pipHandler?.enterPip()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Throws if the current activity is not a LifecycleOwner. LiveData sends its current value
        // to an observer once that observer's owner is active, so onChanged then runs with the
        // shared player.
        val lifecycleOwner = (context as ThemedReactContext).currentActivity as LifecycleOwner
        holder.playerLiveData.observe(lifecycleOwner, this@QuickBrickDefaultPlayerView)
    }

    /**
     * Full teardown. Dismissal is reported before resetSenderAdapter so the adapter still exists;
     * senderAdapterFor may build one just for this call. Then the lifecycle observer and PiP
     * handler are removed, the player is detached from this PlayerView, live-data observation
     * ends, the holder is released, and the children and player reference are dropped.
     */
    fun onDetachedFromRN() {
        player?.also { senderAdapterFor(it)?.also { senderAdapter -> PlayerDependencyPluginManager.playerDidDismiss(senderAdapter) } }
        resetSenderAdapter()
        (context as ThemedReactContext)
            .currentActivity
            ?.also {
                (it as? AppCompatActivity)
                    ?.lifecycle
                    ?.removeObserver(this)
            }

        // On versions below O, pipHandler is neither unregistered nor cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pipHandler?.unregister()
            pipHandler = null
        }

        player?.also {
            it.detach(playerView)
        }

        holder.playerLiveData.removeObserver(this)
        holder.release()

        // Ensure all child views are completely removed
        removeAllViews()
        player = null
    }

    /**
     * Only stops observing the live data. The player stays attached; full cleanup happens in
     * onDetachedFromRN.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        holder.playerLiveData.removeObserver(this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        applyUiFlags()
    }

    /**
     * On TV the screen stays on for any entry. Elsewhere it stays on only for entries that are not
     * audio content; an audio entry on a phone gives false.
     */
    private fun keepScreenOn(entry: Map<String, Any>) = OSUtil.isTv() || !entry.isAudioContent()

    override fun onPlayerError(error: PlaybackException) {
        // Errors with this code return early, without logging or reporting.
        if (1002 == error.errorCode) return

        val message = "onPlayerError error: ${error.errorCodeName}"
        // The cause is preferred over the wrapping exception for both the log and onError.
        val throwable = error.cause ?: error
        APLogger.error(TAG, message, throwable)
        onError(message, error.cause ?: error)
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        APLogger.debug(TAG, "isLoading: $isLoading")
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        APLogger.debug(TAG, "playbackParameters: ${playbackParameters.speed}")
    }

    /**
     * Selects QuickBrickPlayer's implementation from among the inherited ones. The two overrides
     * below do the same.
     */
    override fun sendAdEvent(
        event: VideoPlayerEvent,
        adInfo: Map<String, Any?>,
        position: Long
    ) = super<QuickBrickPlayer>.sendAdEvent(event, adInfo, position)

    override fun onSeekStarted(currentTime: Long, seekTime: Long, duration: Long, seekableDuration: Long, isLive: Boolean) =
        super<QuickBrickPlayer>.onSeekStarted(currentTime, seekTime, duration, seekableDuration, isLive)

    override fun sendSeekProcessed(position: Long, duration: Long, seekableDuration: Long, isLive: Boolean) =
        super<QuickBrickPlayer>.sendSeekProcessed(position, duration, seekableDuration, isLive)

    /**
     * Reads position, duration, seekable duration and the live flag from the current player.
     * Nothing is sent when there is no player.
     */
    fun onSeekProcessed() {
        player?.also {
            val position = it.getContentPosition()
            APLogger.debug(TAG, "onSeekProcessed: " + position)
            sendSeekProcessed(
                position,
                it.getContentDuration(),
                it.getContentSeekableDuration(),
                it.isCurrentWindowLive()
            )
        }
    }

    /**
     * Returns this container rather than the inner PlayerView.
     */
    override fun getPlayerView(): View = this

    fun setSource(source: ReadableMap) {
        TODO("Not implemented")
    }

    /**
     * A null or empty map is logged and nothing is opened, but UI flags are still applied.
     * Otherwise the entry opens only when the player is not playing or the entry differs. For
     * example, passing the same entry again while it plays does not restart it.
     */
    override fun setPlayableItem(source: ReadableMap) {
        entryMap = source.toHashMap()

        if (entryMap.isNullOrEmpty()) {
            APLogger.error(TAG, "Null or empty entry passed to the player")
        } else {
            entryMap?.also {
                player?.apply {
                        if (!isPlaying() || isEntryChanged(it)) {
                            buffering = false
                            open(it)
                    }
                }

                // Updated whether or not the entry was reopened.
                keepScreenOn = keepScreenOn(it)
            }
        }


        applyUiFlags()
    }

    /**
     * The rate change is reported even when there is no player.
     */
    fun setVideoRate(rate: Float) {
        player?.setVideoRate(rate)
        onPlaybackRateChange(rate)
    }

    /**
     * Returns the cached adapter if there is one. Otherwise it builds one only when both the
     * container view and the player's implementation exist, and stays null so the next call tries
     * again. A missing ads URL is passed as an empty string. Once built, the adapter is kept even
     * if a different player is passed later.
     */
    fun senderAdapterFor(player: IPlayer): SenderPluginAdapter? {
        if (senderPluginAdapter == null) {

            playerContainerView?.also { container->
                player.getPlayerImpl()?.also { playerImpl->
                    senderPluginAdapter = SenderPluginAdapter(
                        senderView = container,
                        senderAdsUrl = player.getAdsUrl() ?: "",
                        pluginPlayerContainer = playerView,
                        playerObject = playerImpl
                    )
                }
            }

        }

        return senderPluginAdapter
    }

    /**
     * Runs only on API O and higher. In CREATED, a close event is sent if the view was last in PiP
     * and the screen is interactive. In STARTED or RESUMED, an enter event is sent whenever the
     * activity is in PiP, and an exit event when it has left PiP after being in it. The saved flag
     * is updated last, so each check sees the previous state.
     */
    override fun onPipLifecycleStateChange(currentLifecycleState: Lifecycle.State) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val playerInPiPAction =
                ((context as ThemedReactContext).currentActivity as? AppCompatActivity)?.isInPictureInPictureMode ?: false

            if (currentLifecycleState == Lifecycle.State.CREATED) {
                // Requiring an interactive screen means that reaching CREATED while the screen is
                // off sends no close event.
                if (isPlayerInPipState && context.isInteractive()) {
                    sendEvent(VideoPlayerEvent.onPiPCloseByUser, null)
                    APLogger.debug(
                        TAG,
                        "PiP - finish event - pip closed by user"
                    )
                }
            } else if (currentLifecycleState == Lifecycle.State.STARTED || currentLifecycleState == Lifecycle.State.RESUMED) {
                if (playerInPiPAction) {
                    APLogger.debug(TAG, "PiP - enter pip mode event")

                    sendEvent(VideoPlayerEvent.onPiPEnter, null)
                } else {
                    if (isPlayerInPipState) {
                        APLogger.debug(TAG, "PiP - exit pip mode event - user clicked on maximize " +
                                        "button")
                        sendEvent(VideoPlayerEvent.onPiPExit, null)
                    }
                }
            }

            if (isPlayerInPipState != playerInPiPAction) {
                isPlayerInPipState = playerInPiPAction
            }
        }
    }

    private fun onBufferingStarted() = setBuffering(true)

    /**
     * Only real changes are reported. Two BUFFERING states in a row send a single onBuffer(true);
     * the position falls back to 0 when there is no player.
     */
    fun setBuffering(isBuffering: Boolean) {
        if (buffering == isBuffering) return

        buffering = isBuffering

        onBuffer(player?.getContentPosition() ?: 0, buffering)
    }

    /**
     * Clears buffering, then reports a stall and a pause with the Idle reason at the current
     * position, or 0 when there is no player.
     */
    private fun onIdle() {
        setBuffering(false)
        onPlaybackStalled(player?.getCurrentPosition() ?: 0)
        onPause(
            player?.getCurrentPosition() ?: 0,
            VideoPlayerEvent.PlayWhenReadyChangeReason.Idle.getValue()
        )
    }

    /**
     * Subtitles are enabled exactly when SubtitleSettings has a current selection, and disabled
     * otherwise.
     */
    private fun enableSubtitlesFor(holder: QuickBrickDefaultPlayerView) {
        holder.player?.also {
            SubtitleSettings.currentSelection()?.also { subtitles ->
                it.enableSubtitles(true)
            } ?: run {
                it.enableSubtitles(false)
            }
        }
    }

    /**
     * Both branches send the current position together with the reason as converted by
     * PlayerUtils.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        player?.also {
            when(playWhenReady) {
                true -> onResume(it.getCurrentPosition(), PlayerUtils.playWhenReadyReason(reason))
                else -> onPause(it.getCurrentPosition(), PlayerUtils.playWhenReadyReason(reason))
            }
        }
    }

    override fun onCues(cues: MutableList<Cue>) {
        // not implemented
    }

    /**
     * On null, only onEnd is sent. Otherwise the player is attached. If it is playing, its entry
     * is adopted and load, tracks and creation are reported. If it is not playing and an entry is
     * known, a changed entry is reopened and an unchanged one is only re-reported. With no known
     * entry, nothing happens after attach.
     */
    override fun onChanged(value: IPlayer?) {
        player = value

        //Player detached
        if (value == null) {
            onEnd()
        }

        value?.apply {
            attach(playerView, this@QuickBrickDefaultPlayerView)

            //Media is playing
            if (isPlaying()) {
                entryMap = getEntry()

                notifyLoad(value)

                getTracksState()?.also { onTracksChanged(it) }
                senderAdapterFor(value)?.also{ PlayerDependencyPluginManager.playerDidCreate(it) }
            }
            //Media not started but there is media data available
            else entryMap?.also { entry->
                //Entry has changed
                if (isEntryChanged(entry)) {
                    buffering = false
                    senderAdapterFor(value)?.also{ PlayerDependencyPluginManager.playerDidCreate(it) }
                    // player was set to value at the top of this method, so this opens on the new
                    // player.
                    player?.open(entry)
                }
                //Keep the track entry
                else {
                    notifyLoad(value)
                    getTracksState()?.also { onTracksChanged(it) }
                    senderAdapterFor(value)?.also{ PlayerDependencyPluginManager.playerDidCreate(it) }
                }
            }
        }
    }

    /**
     * On API O and higher, ON_PAUSE tries to enter PiP before the lifecycle state is checked.
     * Every event then runs the PiP state check.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (event == Lifecycle.Event.ON_PAUSE) {
                enterPiPIfNecessary()
            }

            onPipLifecycleStateChange(source.lifecycle.currentState)
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
        APLogger.debug(TAG, "onPositionDiscontinuity. reason: $reason")
    }

    /**
     * Sends all track arrays together with the selected tracks. The ad flag is false when there is
     * no player.
     */
    override fun onTracksChanged(tracksState: TracksState) {
        val subtitleTracks = Arguments.createArray()
        val audioTracks = Arguments.createArray()
        val videoTracks = Arguments.createArray()

        PlayerUtils.fillTrackArrays(tracksState, audioTracks, subtitleTracks, videoTracks)
        onTracksChanged(
                audioTracks,
                subtitleTracks,
                videoTracks,
                tracksState.selectedAudioTrack(),
                tracksState.selectedTextTrack(),
                tracksState.selectedVideoTrack(),
                player?.isPlayingAd()?:false
        )
    }

    /**
     * Reports to React Native first, then to dependency plugins through the sender adapter, which
     * is built here if needed.
     */
    override fun onProgressUpdate(position: Long, buffered: Long, seekRange: Long, duration: Long, currentWindowLive: Boolean) {
        onProgressChange(position, buffered, seekRange, duration, currentWindowLive)

        player?.also { senderAdapterFor(it)?.also{ senderAdapter-> PlayerDependencyPluginManager.playerProgressUpdate(senderAdapter, position, duration) }}
    }

    /**
     * Any other state is ignored.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: IPlayer.PlayerState) {
        when(playbackState) {
            IPlayer.PlayerState.IDLE -> onIdle()
            IPlayer.PlayerState.BUFFERING -> onBufferingStarted()
            IPlayer.PlayerState.READY -> onReady(playWhenReady)
            IPlayer.PlayerState.ENDED -> onVideoFinished()
            else -> { }
        }

    }

    /**
     * Order: ready for display, clear buffering, resume with the VideoReady reason only when
     * playWhenReady is true, then send a full load report.
     */
    private fun onReady(playWhenReady: Boolean) {
        onReadyForDisplay()

        setBuffering(false)

        if (playWhenReady) onResume(
                player?.getCurrentPosition() ?: 0,
                VideoPlayerEvent.PlayWhenReadyChangeReason.VideoReady.getValue()
        )

        player?.also {
            notifyLoad(it)
        }
    }

    /**
     * Reports a final progress of duration out of duration, then waits for the plugins' onFinish
     * callback before sending onEnd; shouldPlaySecondItem is ignored. With no adapter, onEnd is
     * sent immediately. With no player, nothing is sent.
     */
    private fun onVideoFinished() {
        APLogger.debug(TAG, "videoFinished")
        buffering = false
        player?.also {
            val senderAdapter = senderAdapterFor(it)

            senderAdapter?.also { senderAdapter->
                PlayerDependencyPluginManager.playerProgressUpdate(senderAdapter, it.getDuration(), it.getDuration())

                PlayerDependencyPluginManager.playerDidFinishPlayItem(senderAdapter, object : PlayerEventCompletionListener {

                    override fun onFinish(shouldPlaySecondItem: Boolean) {
                        onEnd()
                    }
                })
            } ?: run { onEnd() }

        }
    }

    fun stop() {
        player?.stop()
    }


    fun resetSenderAdapter(){
        senderPluginAdapter  = null
    }

    private fun Context.isInteractive(): Boolean {
        val powerManager = this.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isInteractive
    }

    private fun Map<String, Any>.isAudioContent(): Boolean = with(EntryHelpers) { isAudioContent() }

    /**
     * True when the id or any other value differs from the player's entry. For example, {id=a,
     * title=x} against {id=a, title=y} gives true. With no player, the entry is compared with
     * null, so the result is always true.
     */
    private fun isEntryChanged(entry: Map<String, Any>): Boolean {
        val newId = entry["id"]
        val currentId = player?.getEntry()?.get("id")

        return newId != currentId || entry != player?.getEntry()
    }

    companion object {
        const val TAG = "QuickBrickDefaultPlayerView"

        /**
         * Requires an exact match on both the model and the manufacturer strings.
         */
        fun isFireTvStick(): Boolean =
                Build.MODEL == "AFTT" && Build.MANUFACTURER == "Amazon"
    }

    /**
     * An inner class, so its members read the view's current player on every call. playerObject
     * stays fixed at the implementation it was built with.
     */
    inner class SenderPluginAdapter(
        override var senderView: View,
        override var senderAdsUrl: String,
        override var pluginPlayerContainer: Any?,
        override var playerObject: Any
    ) : PlayerSenderPlugin {

        /**
         * The getter returns an empty map when there is no player. The setter opens the new value
         * on the player rather than storing it.
         */
        override var entry: Map<String, Any>
            get() = player?.getEntry() ?: emptyMap()
            set(value) {
                player?.open(value)
            }

        /**
         * The getter throws when there is no player or the player has no media source. The setter
         * always throws.
         */
        override var senderMediaSource: Any
            get() = player?.getMediaSource() ?: throw IllegalStateException("No media source")
            set(value) {
                throw UnsupportedOperationException()
            }

        /**
         * Returns 0 when there is no player; playbackPosition below does the same.
         */
        override fun playbackDuration(): Long {
            return player?.getDuration() ?: 0
        }

        override fun playbackPosition(): Long {
            return player?.getCurrentPosition() ?: 0
        }

        override fun pluggablePlayerPause() {
            player?.pause()
        }

        override fun pluggablePlayerResume() {
            player?.play()
        }

    }

}
