/*
 * Hosts a Kaltura-backed player inside a React Native view and relays its state to the React side
 * and to dependency plugins. Construction builds a RelativeLayout, attaches a PlayerKaltura to it
 * with this view as the listener, and registers for the host activity's lifecycle. Player
 * callbacks such as state changes, cues, errors and ad events become QuickBrickPlayer events,
 * while a one-second Rx interval pushes progress during playback. One cached SenderPluginAdapter
 * is shared with PlayerDependencyPluginManager until onDetachedFromRN, which disposes the timer,
 * unregisters the observer and drops the player. Activity lifecycle events drive
 * picture-in-picture entry and the PiP enter, exit and close events.
 */
package com.calletro.kalturaplugin.react

import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.O
import android.os.Build.VERSION_CODES.P
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.calletro.kalturaplugin.KalturaPlayerPlugin
import com.calletro.kalturaplugin.api.IPlayer
import com.calletro.kalturaplugin.api.PiPHandler
import com.calletro.kalturaplugin.api.PlayerTracksState
import com.calletro.kalturaplugin.api.VideoPlayerEvent
import com.calletro.kalturaplugin.kaltura.PlayerKaltura
import com.calletro.kalturaplugin.react.utility.ReactArgumentsBuilder
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.util.APLogger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.uimanager.ThemedReactContext
import com.kaltura.android.exoplayer2.text.Cue
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PlayerEvent

import java.util.concurrent.TimeUnit

import io.reactivex.Observable

import io.reactivex.android.schedulers.AndroidSchedulers

import io.reactivex.disposables.Disposable

/**
 * One instance acts as the QuickBrickPlayer for React, the combined event listener for the player
 * and the lifecycle observer for the activity, so all three callback streams meet here.
 */
@Suppress("LongMethod")
class QBKalturaPlayerView(context: Context) : FrameLayout(context),
    QuickBrickPlayer, IPlayer.CombinedEventListener, LifecycleEventObserver {

    @Suppress("ObjectPropertyName", "UnderscoresInNumericLiterals")
    companion object {
        private const val TAG = "KalturaPlayerView"
    }

    /**
     * Stays null when KalturaPlayerPlugin.instance was null at construction, and becomes null
     * again after onDetachedFromRN; every use goes through ?. so calls then fall back to defaults
     * or do nothing.
     */
    var player: IPlayer? = null
    /**
     * Assigned only inside the init block's plugin branch; it is read only from
     * getSenderPluginAdapter, which is reached only through a non-null player set in that same
     * branch.
     */
    private lateinit var rootView: RelativeLayout
    /**
     * videoReady replaces this only when it is null or disposed, so repeated canPlay events do not
     * stack several timers.
     */
    private var playbackProgressObservable: Disposable? = null
    private var senderPluginAdapter: SenderPluginAdapter? = null
    /**
     * Reset to null for each new item in setPlayableItem, so the first quality report of that item
     * always triggers a relayout.
     */
    private var qualityInfo: IPlayer.QualityInfo? = null
    /**
     * Last PiP mode seen by onPipLifecycleStateChange; comparing it with the current mode tells an
     * exit or a close apart from no change.
     */
    var isPlayerInPipState = false
    var accessibilityProps = HashMap<String, Any>()
    private var pipHandler: PiPHandler? = null
    /**
     * True selects the compact layout with system bars visible; false selects immersive full
     * screen in setSystemUIVisibility.
     */
    private var inlineFlag = true
    /**
     * Starts false, so enterPiPIfNecessary does nothing until setPiPAllowed(true) is called.
     */
    private var isPiPAllowed = false

    /**
     * With no plugin instance the view stays empty and player stays null. The context cast assumes
     * React Native created the view and throws otherwise; the lifecycle observer is added only for
     * an AppCompatActivity.
     */
    init {
        val pluginConfiguration = KalturaPlayerPlugin.instance
        pluginConfiguration?.let {
            rootView = RelativeLayout(context).apply {
                // Keeps the display awake for as long as this container is shown.
                keepScreenOn = true
            }
            addView(rootView)
            val playerImpl = PlayerKaltura(
                context, it.partnerId,
                it.isAutoFitEnabled, it.type
            )
            player = playerImpl
            // Passing this makes the view receive every player callback handled below.
            playerImpl.attach(rootView, this)
            setSystemUIVisibility()
            val activity = (context as ThemedReactContext).currentActivity
            if (activity is AppCompatActivity) {
                activity.lifecycle.addObserver(this)
            }

        }
    }

    /**
     * Builds the adapter on first use and returns the cached one afterwards; a missing ads URL
     * becomes an empty string, and the !! requires getPlayerImpl to return non-null at that point.
     */
    private fun getSenderPluginAdapter(playerImpl: IPlayer) =
        senderPluginAdapter ?: SenderPluginAdapter(
            rootView,
            Any(),
            playerImpl.getAdsUrl() ?: "",
            null,
            playerImpl.getPlayerImpl()!!
        ).also {
            // Caching means playerDidCreate, progress updates, the finish notice and
            // playerDidDismiss all receive the same adapter instance.
            senderPluginAdapter = it
        }

    override fun setPlayableItem(source: ReadableMap) {
        // Cleared before opening so a new item's first quality report is treated as a size change.
        qualityInfo = null
        val sourceHashMap = source.toHashMap()
        // An empty map only logs an error; the player is not opened and no plugin is told.
        if (sourceHashMap.isNotEmpty()) {
            player?.open(sourceHashMap)

            // playerDidCreate runs for every non-empty item, reusing the cached adapter when one
            // already exists.
            player?.run {
                val adapter = getSenderPluginAdapter(this)
                PlayerDependencyPluginManager.playerDidCreate(
                    adapter
                )
            }
        } else {
            APLogger.error(TAG, "Null or empty entry passed to the player")
        }
        // Reapplied on both branches, including after an empty source.
        setSystemUIVisibility()
    }

    /**
     * The field is cleared before notifying, so a later getSenderPluginAdapter builds a fresh
     * adapter.
     */
    private fun releaseSenderPluginAdapter() {
        val adapter = senderPluginAdapter
        adapter?.let {
            senderPluginAdapter = null
            PlayerDependencyPluginManager.playerDidDismiss(it)
        }
    }

    /**
     * With play true the load event is sent, width and height falling back to 0 when no video
     * format is known and the track arrays passed empty; otherwise a progress event is sent.
     */
    private fun reportVideoState(playerImpl: IPlayer, play: Boolean) {
        val availableAudio: WritableArray = Arguments.createArray()
        val availableSubtitles = Arguments.createArray()
        val duration = playerImpl.getDuration()
        val currentPosition = playerImpl.getCurrentPosition()
        val isLive = playerImpl.isCurrentWindowLive()
        val bufferedPosition = playerImpl.getBufferedPosition()
        val seekableDuration = playerImpl.getSeekableDuration()
        if (play) {
            val videoFormat = playerImpl.getVideoFormat()
            onLoad(
                duration,
                currentPosition,
                seekableDuration,
                videoFormat?.width ?: 0,
                videoFormat?.height ?: 0,
                availableAudio,
                availableSubtitles,
                Arguments.createArray(),
                isLive
            )
        } else {
            onProgressChange(
                currentPosition,
                bufferedPosition,
                seekableDuration,
                duration,
                isLive
            )
        }
    }

    override fun onBuffer(buffering: Boolean) {
        // Uses position 0 when no player exists.
        onBuffer(player?.getCurrentPosition() ?: 0, buffering)
    }

    override fun onSeek(
        position: Long,
        bufferedPosition: Long,
        seekableDuration: Long,
        duration: Long,
        isLive: Boolean
    ) {
        // The explicit qualifier selects QuickBrickPlayer's implementation of this callback.
        super<QuickBrickPlayer>.onSeek(position, bufferedPosition, seekableDuration, duration, isLive)
    }

    override fun onTracksChanged(tracksState: PlayerTracksState) {
        // Adds whether an ad is playing, false when there is no player.
        super.onTracksChanged(tracksState, (player?.isPlayingAd() ?: false))
    }

    override fun onSeekCompleted(position: Long, bufferedPosition: Long, duration: Long, isLive: Boolean) {
        super.sendSeekProcessed(position, bufferedPosition, duration, isLive)
    }

    override fun setInline(inline: Boolean) {
        // Stores the mode before reapplying system UI, since setSystemUIVisibility reads the flag.
        inlineFlag = inline
        setSystemUIVisibility()
    }

    /**
     * Runs only on API 26 and up. ON_PAUSE first tries to enter PiP, then every event re-evaluates
     * the PiP state from the activity's current lifecycle state.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Event) {
        if (SDK_INT >= O) {
            if (event == Event.ON_PAUSE) {
                enterPiPIfNecessary()
            }
            val currentState = source.lifecycle.currentState
            onPipLifecycleStateChange(currentState)
        }
    }

    /**
     * CREATED after being in PiP with the screen on means the PiP window was closed. STARTED or
     * RESUMED sends onPiPEnter while in PiP mode, and onPiPExit when PiP was active but no longer
     * is. The stored flag is updated only after these checks, so they compare against the previous
     * value.
     */
    override fun onPipLifecycleStateChange(currentLifecycleState: Lifecycle.State) {
        if (SDK_INT >= O) {
            val inPipMode = ((context as ThemedReactContext).currentActivity as? AppCompatActivity)?.isInPictureInPictureMode
                ?: false

            if (Lifecycle.State.CREATED == currentLifecycleState) {
                if (isPlayerInPipState) {
                    // A non-interactive screen means the stop came from the display turning off,
                    // so no close event is sent.
                    if (isDisplayOn(context)) {
                        sendEvent(VideoPlayerEvent.onPiPCloseByUser, null)
                        APLogger.debug(TAG, "PiP - finish event - pip closed by user")
                    }
                }
            } else if (Lifecycle.State.STARTED == currentLifecycleState || Lifecycle.State.RESUMED == currentLifecycleState) {
                if (inPipMode) {
                    APLogger.debug(TAG, "PiP - enter pip mode event")
                    sendEvent(VideoPlayerEvent.onPiPEnter, null)
                } else if (isPlayerInPipState) {
                    APLogger.debug(TAG, "PiP - exit pip mode event - user clicked on maximize button")
                    sendEvent(VideoPlayerEvent.onPiPExit, null)
                }
            }

            if (isPlayerInPipState != inPipMode) {
                isPlayerInPipState = inPipMode
            }
        }
    }

    private fun isDisplayOn(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isInteractive
    }

    /**
     * Both branches set short-edge cutout mode on API 28 and up and differ only in flags. It runs
     * from init, setPlayableItem, setInline, onLayout and onContentResumed, so the flags are
     * applied again after each of those.
     */
    private fun setSystemUIVisibility() {
        val isCompact = inlineFlag
        if (isCompact) {
            if (SDK_INT >= P) {
                val attr = (context as ThemedReactContext).currentActivity?.window?.attributes
                attr?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } else {
            // Let the content extend into the display cutout area.
            if (SDK_INT >= P) {
                val attr = (context as ThemedReactContext).currentActivity?.window?.attributes
                attr?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            // Hides status and navigation bars; the sticky immersive flag lets a swipe show them
            // briefly before they hide again.
            systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    /**
     * Relayout only when dimensions differ: 1280x720 followed by 1920x1080 requests a layout,
     * while a change that keeps 1920x1080 does not. The new info is stored either way.
     */
    override fun onQualityChange(qualityInfo: IPlayer.QualityInfo) {
        val currentQualityInfo = this.qualityInfo
        if (currentQualityInfo == null ||
            currentQualityInfo.videoHeight != qualityInfo.videoHeight ||
            currentQualityInfo.videoWidth != qualityInfo.videoWidth
        ) {
            APLogger.debug(TAG, "Video size changed, request layout to force re-render")
            requestLayout()
        }
        this.qualityInfo = qualityInfo
    }

    override fun onCues(cues: List<Cue>) {
        // Each cue becomes one string in order; an empty cue list still sends the event with an
        // empty array.
        val subtitles = Arguments.createArray().apply {
            cues.forEach {
                pushString(it.text.toString())
            }
        }
        sendEvent(
            VideoPlayerEvent.eventSubtitles,
            ReactArgumentsBuilder().putArray("subtitles", subtitles).build()
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs after every layout pass, so the system UI flags match inlineFlag again.
        setSystemUIVisibility()
    }

    override val playerView: View
        get() = this

    /**
     * Marks the view ready and not buffering, starts the progress timer when none is running, then
     * reports load or progress through reportVideoState.
     */
    private fun videoReady(play: Boolean) {
        onReadyForDisplay()
        onBuffer(false)
        if (playbackProgressObservable == null || playbackProgressObservable!!.isDisposed()) {
            playbackProgressObservable = timeUpdate()
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Each tick sends progress to React and to the plugin manager; the adapter is
                    // built here if it does not exist yet.
                    player?.also { player ->
                        onProgressChange(
                            player.getCurrentPosition(),
                            player.getBufferedPosition(),
                            player.getSeekableDuration(),
                            player.getDuration(),
                            player.isCurrentWindowLive()
                        )
                        PlayerDependencyPluginManager.playerProgressUpdate(
                            getSenderPluginAdapter(player),
                            player.getCurrentPosition(),
                            player.getDuration()
                        )
                    }
                }
        }

        player?.also {
            reportVideoState(it, play)
        }
    }

    private fun videoIdle() {
        onBuffer(true)
        onPlaybackStalled(player?.getCurrentPosition() ?: 0)
        onPause(player?.getCurrentPosition() ?: 0, "idle")
    }

    private fun videoBuffering() {
        onBuffer(true)
    }

    /**
     * The PiPHandler is created once and reused; without a current activity nothing happens.
     */
    override fun enterPiPIfNecessary() {
        // check if pip is allowed by application
        if (isPiPAllowed) {
            val activity = (context as ThemedReactContext).currentActivity
            activity?.let {
                if (pipHandler == null) {
                    pipHandler = PiPHandler(activity, this)
                }
                pipHandler?.enterPiP()
            }
        }
    }

    /**
     * Ticks every second on the main thread and passes only ticks where a player exists and
     * reports playing; the subscriber in videoReady reads the player itself rather than the
     * emitted value.
     */
    private fun timeUpdate(): Observable<Long> {
        return Observable
            .interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .filter { player != null && true == player?.isPlaying() }
            .map { player?.getCurrentPosition() }
    }

    /**
     * Hands the finished item to the plugin manager. When it calls onFinish, the player is paused,
     * rewound to 0 and the end event is sent; a final progress update reports position equal to
     * duration.
     */
    private fun videoFinished() {
        APLogger.debug(TAG, "videoFinished")
        player?.also { playerImpl ->
            val adapter = getSenderPluginAdapter(playerImpl)
            PlayerDependencyPluginManager.playerDidFinishPlayItem(
                adapter,
                object : PlayerEventCompletionListener {
                    override fun onFinish(completed: Boolean) {
                        // Playback stops before the rewind, so seeking to 0 leaves the item paused
                        // at its start.
                        playerImpl.setPlayWhenReady(false)
                        playerImpl.seekTo(0)
                        onEnd()
                    }
                }
            )

            playerImpl.run {
                PlayerDependencyPluginManager.playerProgressUpdate(
                    adapter,
                    this.getDuration(),
                    this.getDuration()
                )
            }
        }
    }

    /**
     * Only canPlay, ended, play and pause are handled; all other event types are ignored.
     */
    override fun onKalturaStateChanged(playerEvent: PlayerEvent.Type, play: Boolean) {
        APLogger.debug(TAG, "onKalturaStateChanged onPlayerStateChanged playWhenReady $play state $playerEvent")
        when (playerEvent) {
            PlayerEvent.canPlay -> {
                videoReady(play)
            }
            PlayerEvent.ended -> {
                videoFinished()
            }
            PlayerEvent.play -> {
                onResume(player?.getCurrentPosition() ?: 0L, "onKalturaStateChanged")
            }
            PlayerEvent.pause -> {
                onPause(player?.getCurrentPosition() ?: 0L, "onKalturaStateChanged")
            }
            else -> {
                // no-op
            }
        }
    }

    override fun onKalturaError(pkError: PKError) {
        // A null message becomes an empty string, and a throwable that is not an Exception is
        // replaced by a new empty Exception.
        onError(pkError.message ?: "", (pkError.exception as? Exception) ?: Exception())
    }

    override fun onAdEvent(adEvent: VideoPlayerEvent, mapAdInfo: Map<String, Any?>?) {
        // The content position is sent, not the ad position, and defaults to 0 without a player.
        sendAdEvent(adEvent, mapAdInfo ?: emptyMap(), player?.getContentPosition() ?: 0L)
        if (VideoPlayerEvent.onAdBreakEnd == adEvent) {
            // After an ad break ends the content view is laid out again.
            requestLayout()
        }
    }

    /**
     * Teardown for React Native: disposes the timer, removes the lifecycle observer, dismisses the
     * adapter and releases the PiP handler before detaching the player. player is nulled last, so
     * the adapter's getters can still reach it while playerDidDismiss runs.
     */
    fun onDetachedFromRN() {
        super.onDetachedFromWindow()
        playbackProgressObservable?.dispose()
        ((context as ThemedReactContext).currentActivity as? AppCompatActivity)?.lifecycle?.removeObserver(this)
        releaseSenderPluginAdapter()
        if (SDK_INT >= O) {
            pipHandler?.onPlayerDestroyed()
            pipHandler = null
        }
        player?.detach()
        removeAllViews()
        player = null
    }

    /**
     * Besides the normal request, posts a manual measure and layout pass at the current bounds, so
     * size changes of children apply even if no parent layout pass follows.
     */
    override fun requestLayout() {
        super.requestLayout()
        post(measureAndLayout)
    }

    override fun setPiPAllowed(piPAllowed: Boolean) {
        isPiPAllowed = piPAllowed
    }

    /**
     * Layout all children properly.
     */
    private val measureAndLayout = Runnable {
        // Measures at exactly the current width and height, then lays out at the current position
        // without changing the view's own size.
        measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    /**
     * Delegates explicitly to QuickBrickPlayer's implementation.
     */
    override fun onPlaybackRateChange(rate: Float) = super<QuickBrickPlayer>.onPlaybackRateChange(rate)

    override fun onContentResumed() {
        // Restores system UI and forces a relayout when content playback resumes.
        setSystemUIVisibility()
        requestLayout()
    }

    /**
     * An inner class, so every getter and action goes through the outer player field and returns
     * empty values or 0 once that field is null.
     */
    inner class SenderPluginAdapter(
        override var senderView: View,
        override var senderMediaSource: Any,
        override var senderAdsUrl: String,
        override var pluginPlayerContainer: Any?,
        override var playerObject: Any
    ) : PlayerSenderPlugin {

        /**
         * Setting entry opens the item directly on the player; unlike setPlayableItem it neither
         * clears qualityInfo nor calls playerDidCreate.
         */
        override var entry: Map<String, Any>
            get() = player?.getEntry() as? Map<String, Any> ?: emptyMap()
            set(value) {
                player?.open(value)
            }

        override fun pluggablePlayerResume() {
            player?.play()
        }

        override fun pluggablePlayerPause() {
            player?.pause()
        }

        override fun playbackPosition(): Long = player?.getCurrentPosition() ?: 0

        override fun playbackDuration(): Long = player?.getDuration() ?: 0
    }
}
