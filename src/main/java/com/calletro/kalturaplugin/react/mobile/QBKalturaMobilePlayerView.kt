/*
 * Hosts a Kaltura player inside a React Native view and forwards its events both to JavaScript and
 * to player dependency plugins. On construction it inflates a layout, creates a PlayerKaltura when
 * the plugin singleton exists, and attaches it with this view as the combined listener. Kaltura
 * state callbacks then drive readiness, end-of-item and pause/resume reporting. While non-live
 * content plays, a progress chain pushes the position to JavaScript and to plugins through a
 * lazily created SenderPluginAdapter. Layout passes reapply the system UI flags and letterbox the
 * video surface, and detaching from the window releases the player.
 */
package com.calletro.kalturaplugin.react.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.calletro.kalturaplugin.IPlayer
import com.calletro.kalturaplugin.KalturaPlayerPlugin
import com.calletro.kalturaplugin.PlayerKaltura
import com.calletro.kalturaplugin.R
import com.calletro.kalturaplugin.helper.ReactArgumentsBuilder
import com.calletro.kalturaplugin.quickbrickInterface.QuickBrickPlayer
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.reactnative.utils.ContainersUtil
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.kaltura.android.exoplayer2.text.Cue
import com.kaltura.android.exoplayer2.ui.PlayerView
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PlayerEvent
import i.a.g_2
import i.a.k.b.a
import i.a.l.b
import i.a.n.c_2
import i.a.n.d_2
import i.a.n.e_2
import java.util.concurrent.TimeUnit

/**
 * The view is only created in code with a Context, so the XML-constructor lint check is
 * suppressed.
 */
@SuppressLint("ViewConstructor")
class QBKalturaMobilePlayerView(context: Context) :
    FrameLayout(context),
    IPlayer.CombinedEventListener,
    QuickBrickPlayer,
    KeyEvent.Callback {
    /**
     * Target of the letterbox layout, subtitle visibility and the adapter's container argument;
     * every use is null-safe.
     */
    private var playerView: PlayerView? = null
    /**
     * Stays null if the plugin singleton is missing at construction, and is set to null again on
     * detach. From then on, every player?. call in this class does nothing.
     */
    var player: IPlayer? = null
    private var playerViewParent: RelativeLayout
    private var senderView: View? = null
    private var currentState: String? = null
    /**
     * Starts true, so any setSystemUIVisibility call made before setInline applies the inline,
     * visible-UI mode.
     */
    private var inlineFlag: Boolean = true
    /**
     * Holds the progress chain started in videoReady; it is disposed on detach and when the
     * current window is live.
     */
    private var playbackProgressObservable: b? = null
    /**
     * Cache for getSenderPluginAdapter so plugins receive the same adapter object across calls
     * until detach clears it.
     */
    private var senderPluginAdapter: SenderPluginAdapter? = null
    /**
     * Last configuration passed to setPlayableItem, kept as a mutable HashMap copy of the
     * ReadableMap.
     */
    private var entry: MutableMap<String, Any>? = null

    /**
     * Re-measures with the current width and height as EXACTLY specs and lays out at the same
     * bounds, so children are sized even when no parent layout pass follows.
     */
    private val measureAndLayout = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    companion object {
        var TAG = "KalturaPlayerView"
    }

    /**
     * The inflated layout must contain kaltura_player_video_view; the player attaches into that
     * RelativeLayout, not into this FrameLayout directly.
     */
    init {
        val inflater = OSUtil.getLayoutInflater(context)
        senderView = inflater.inflate(R.layout.kaltura_mobile_video_view, null)
        playerViewParent =
            senderView!!.findViewById(R.id.kaltura_player_video_view)
        addView(senderView)
        // If getInstance() returns null, no player is created and system UI flags are not applied
        // here.
        KalturaPlayerPlugin.getInstance()?.let {
            player = PlayerKaltura(context, it.partnerId, it.isAutoFitEnabled, it.type)
            player!!.attach(playerViewParent, this)
            setSystemUIVisibility()
        }
    }

    /**
     * Builds the adapter from the player's current ads URL (empty string when null) and entry, and
     * stores it in the cache. getPlayerImpl() must be non-null, or the !! throws.
     */
    private fun createSenderPluginAdapter(player: IPlayer) = SenderPluginAdapter(
        senderView!!,
        Any(),
        player.getAdsUrl() ?: "",
        player.getEntry() as Map<String, Any>,
        playerView,
        player.getPlayerImpl()!!
    ).also { senderPluginAdapter = it }

    /**
     * Lazily creates the adapter on first use, so the first plugin callback may also be the one
     * that builds it.
     */
    private fun getSenderPluginAdapter(player: IPlayer) =
        senderPluginAdapter ?: createSenderPluginAdapter(player)

    /**
     * Whichever branch runs, the event always continues to FrameLayout's default dispatch and that
     * result is returned.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (OSUtil.isTv()) {
            setTvControlLogic()
        } else {
            setMobileLogic()
        }

        return super.dispatchKeyEvent(event)
    }

    private fun setTvControlLogic() = true

    private fun setMobileLogic() = true

    override fun onAdEvent(adEvent: String, mapAdInfo: Map<String, Any>) {
        sendEvent(adEvent, ContainersUtil.toRN(mapAdInfo))
    }

    override fun onPositionUpdate(
        variantPosS: Long,
        windowPosS: Long,
        totalPos: Long
    ) {
    }

    private fun isBuffering(buffering: Boolean) {
        sendEvent("onVideoBuffer", null)
    }

    /**
     * Each cue's text goes through a string template, so a cue with null text is sent as the
     * string "null". An empty cue list sends an empty array under "subtitles".
     */
    override fun onCues(cues: List<Cue>) {
        val subtitles = Arguments.createArray()
        for (subtitle in cues) {
            subtitles.pushString("${subtitle.text}")
        }
        val params = ReactArgumentsBuilder()
        params.putArray("subtitles", subtitles)
        sendEvent("eventSubtitles", params.build())
    }

    /**
     * Applies the display cutout mode and the system UI flags for inline or fullscreen playback.
     */
    private fun setSystemUIVisibility() {
        // Both modes set the SHORT_EDGES cutout mode on API 28 and above; they differ only in the
        // flags. The context must be a ThemedReactContext or the cast throws.
        if (inlineFlag) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (context as ThemedReactContext).currentActivity?.window?.attributes?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (context as ThemedReactContext).currentActivity?.window?.attributes?.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
            // Fullscreen mode hides the status and navigation bars, lays content out under them,
            // and keeps them hidden after swipes via immersive-sticky.
            systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
        }
    }

    /**
     * Plugins are told of the dismissal before the adapter reference is dropped and before the
     * player is detached, so they can still read position and duration. This requires player to be
     * non-null at this point.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        PlayerDependencyPluginManager.playerDidDismiss(getSenderPluginAdapter(player!!))
        releaseSenderPluginAdapter()

        playbackProgressObservable?.dispose()

        player?.detach()
        removeAllViews()
        player = null
    }

    // Remove reference to senderPluginAdapter
    private fun releaseSenderPluginAdapter() {
        senderPluginAdapter = null
    }

    /**
     * Every layout pass reapplies the system UI mode, so a setInline change takes effect here, and
     * re-letterboxes the video for the new bounds.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        setSystemUIVisibility()
        refreshPlayerLayout()
    }

    /**
     * Does nothing until the player reports a video format. It fits the surface and subtitle views
     * inside the view while keeping the video aspect ratio, centring it with margins on the free
     * axis.
     */
    private fun refreshPlayerLayout() {
        val videoFormat = player?.getVideoFormat()

        if (videoFormat != null) {
            val videoWidth = videoFormat.width
            val videoHeight = videoFormat.height

            val newWidth = width - left
            val newHeight = height - top

            val viewAspectRatio = newWidth.toFloat() / newHeight
            val videoAspectRatio = videoWidth.toFloat() / videoHeight

            // Wider view than video gives side margins. Example: 1000x500 view with 1920x1080
            // video gives 2.0 > 1.78, so scaledWidth = 1920*500/1080 = 888 in integer math.
            if (viewAspectRatio > videoAspectRatio && videoWidth > 0 && videoHeight > 0) {
                // Horizontal margins
                val scaledWidth = videoWidth * newHeight / videoHeight
                // Continuing the example: (1000 - 888) / 2 + 0 = 56, so the surface spans x 56 to
                // 944 at full height.
                val marginWidth = (newWidth - scaledWidth) / 2 + left

                playerView?.videoSurfaceView?.layout(
                    marginWidth,
                    top,
                    scaledWidth + marginWidth,
                    top + newHeight
                )
                playerView?.subtitleView?.layout(
                    marginWidth,
                    top,
                    scaledWidth + marginWidth,
                    top + newHeight
                )
            } else {
                // Vertical margins
                val scaledHeight = videoHeight * newWidth / videoWidth
                // Example: 1000x800 view with 1920x1080 video gives 1.25 < 1.78, so scaledHeight =
                // 1080*1000/1920 = 562 and the margin is (800 - 562) / 2 = 119.
                val marginHeight = (newHeight - scaledHeight) / 2 + top

                playerView?.videoSurfaceView?.layout(
                    left,
                    marginHeight,
                    left + newWidth,
                    marginHeight + scaledHeight
                )
                playerView?.subtitleView?.layout(
                    left,
                    marginHeight,
                    left + newWidth,
                    marginHeight + scaledHeight
                )
            }
        }
    }

    /**
     * Each layout request also posts measureAndLayout, so a manual measure and layout runs on the
     * next message-loop turn.
     */
    override fun requestLayout() {
        super.requestLayout()
        post(measureAndLayout)
    }

    /**
     * A cause that is null or not an Exception becomes a new empty Exception, and a null message
     * becomes an empty string.
     */
    override fun onKalturaError(kalturaError: PKError) {
        val error = kalturaError.exception
        val exception = error as? Exception ?: Exception()
        onError(kalturaError.message ?: "", exception)
    }

    /**
     * The position is read right after seekTo and passed first to onSeek, with the requested time
     * second.
     */
    fun playerSeekTo(timeSec: Long) {
        player?.seekTo(timeSec)
        onSeek(player?.getCurrentPosition()?.toDouble(), timeSec)
    }

    private fun videoBuffering() {
        isBuffering(true)
    }

    /**
     * Order matters: ready-for-display and the buffer event go out first, then resume when
     * playWhenReady is true, then progress tracking, and finally the load or progress report.
     */
    private fun videoReady(playWhenReady: Boolean) {
        onReadyForDisplay()
        isBuffering(false)

        if (playWhenReady) {
            onResume()
        }

        if (player != null && !player!!.isCurrentWindowLive) {
            // A new chain is built only when none is held or the held one's d() is true, so
            // repeated canPlay events do not stack a second chain on a held one.
            if (playbackProgressObservable == null || playbackProgressObservable!!.d()) {
                playbackProgressObservable =
                    timeUpdate().b(a.a()).a(a.a())
                        .a(c_2<Long> { _ ->
                            player?.let {
                                // This uses the three-argument form, leaving clampedCurrentValues
                                // to its default.
                                onProgressChange(
                                    it.getCurrentPosition(),
                                    it.getDuration(),
                                    it.getBufferedPosition()
                                )
                                // Plugins receive only position and duration; the buffered
                                // position goes to JavaScript only.
                                PlayerDependencyPluginManager.playerProgressUpdate(
                                    getSenderPluginAdapter(player!!),
                                    it.getCurrentPosition(),
                                    it.getDuration()
                                )
                            }
                        })
            }
        } else {
            // For live windows the chain is dropped, so neither JavaScript nor plugins get
            // progress updates from here.
            playbackProgressObservable?.dispose()
            playbackProgressObservable = null
        }

        if (player != null) {
            reportVideoState(player!!, playWhenReady)
        }
    }

    /**
     * Starts from g_2.a with a one-second TimeUnit argument. The filter passes items only while
     * the player is playing, which is false once the player is null. The map swaps each item for
     * the current position.
     */
    private fun timeUpdate(): g_2<Long> {
        return g_2.a(1, TimeUnit.SECONDS, a.a())
            .a(object : e_2<Long> {
                override fun test(aLong: Long): Boolean {
                    return player?.isPlaying() == true
                }
            })
            .a(object : d_2<Long, Long> {
                override fun apply(aLong: Long): Long? {
                    return player?.getCurrentPosition()
                }
            })
    }

    /**
     * Plugins are told the item finished. Only when their completion callback fires does the
     * player stop, rewind to 0 and send onEnd. The progress update at duration/duration is sent
     * right away, so plugins see the item as complete.
     */
    private fun videoFinished() {
        player?.let {
            PlayerDependencyPluginManager.playerDidFinishPlayItem(
                getSenderPluginAdapter(
                    it
                ),
                object : PlayerEventCompletionListener {
                    override fun onFinish(finished: Boolean) {
                        it.setPlayWhenReady(false)
                        it.seekTo(0)
                        onEnd()
                    }
                })
            PlayerDependencyPluginManager.playerProgressUpdate(
                getSenderPluginAdapter(
                    it
                ), it.getDuration(), it.getDuration()
            )
        }
    }

    private fun videoIdle() {
        isBuffering(true)
        onPlaybackStalled()
        onPause()
    }

    /**
     * With playWhenReady it reports onLoad with empty audio and text track arrays and a 0x0 size
     * when no format is known. Otherwise it sends a progress update. Either way, the letterbox is
     * recomputed because the format may have just become known.
     */
    private fun reportVideoState(player: IPlayer, playWhenReady: Boolean) {
        val textTracks = Arguments.createArray()
        val audioTracks = Arguments.createArray()
        if (playWhenReady) {
            val formatInfo = player.getVideoFormat()
            onLoad(
                player.getCurrentPosition().toDouble(),
                player.getDuration().toDouble(),
                formatInfo?.width ?: 0,
                formatInfo?.height ?: 0,
                audioTracks,
                textTracks,
                player.isCurrentWindowLive
            )
        } else {
            onProgressChange(
                player.getCurrentPosition(),
                player.getDuration(),
                player.getBufferedPosition()
            )
        }
        refreshPlayerLayout()
    }

    /**
     * The host view itself is exposed to QuickBrick as the player view.
     */
    override fun getPlayerView(): View {
        return this
    }

    override fun onTracksChanged(tracks: Map<String, List<Map<String, Any>>>) {
    }

    override fun onKalturaStateChanged(playerEvent: PlayerEvent.Type, playWhenReady: Boolean) {
        Log.d(
            "Test player",
            "onKalturaStateChanged " + "onPlayerStateChanged playWhenReady " + playWhenReady + " state " + playerEvent
        )
        // Only canPlay, ended, play and pause are handled; every other event type is logged above
        // and otherwise ignored.
        when (playerEvent) {
            PlayerEvent.canPlay -> videoReady(playWhenReady)
            PlayerEvent.ended -> videoFinished()
            PlayerEvent.play -> onResume()
            PlayerEvent.pause -> onPause()
        }
    }

    /**
     * An empty configuration logs an error and opens nothing. The system UI mode is applied in
     * both cases.
     */
    override fun setPlayableItem(configuration: ReadableMap) {
        entry = configuration.toHashMap()
        if (entry == null || entry!!.isEmpty()) {
            APLogger.error(TAG, "Null or empty entry passed to the player")
        } else {
            player?.open(entry!!)
        }
        setSystemUIVisibility()
    }

    fun setSource(configuration: ReadableMap) {
        //no-op
    }

    /**
     * The new rate is reported to JavaScript right after it is handed to the player, without
     * waiting for the player to confirm it.
     */
    fun setVideoRate(rate: Float) {
        player?.setVideoRate(rate)
        onPlaybackRateChange(rate)
    }

    fun setAudioLanguage(language: String?) {
        player?.setAudioLanguage(language)
    }

    fun showSubtitlesLanguage(language: String?) {
        player?.setSubtitlesLanguage(language)
    }

    fun setNowPlaying(config: Boolean) {
        player?.enableNowPlaying(config)
    }

    fun play() {
        setSystemUIVisibility()
        player?.play()
    }

    fun pause() {
        setSystemUIVisibility()
        player?.pause()
    }

    override fun setPlayerState(playerState: String?) {
        currentState = playerState
    }

    /**
     * This only stores the flag. The flags change on the next setSystemUIVisibility call, made
     * from onLayout, play, pause or setPlayableItem.
     */
    override fun setInline(inlineFlag: Boolean) {
        this.inlineFlag = inlineFlag
    }

    /**
     * INVISIBLE keeps the subtitle view's layout space, so the letterbox bounds stay valid while
     * it is hidden.
     */
    fun showNativeSubtitles(show: Boolean) {
        playerView?.subtitleView?.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    /**
     * This and the overrides below only delegate to the QuickBrickPlayer implementations. Changing
     * event names or payloads belongs there, not here.
     */
    override fun sendEvent(name: String, map: WritableMap?) {
        super.sendEvent(name, map)
    }

    override fun onEnd() {
        super.onEnd()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onExternalPlaybackChange(isExternal: Boolean) {
        super.onExternalPlaybackChange(isExternal)
    }

    override fun onError(errorMessage: String, exception: Exception) {
        super.onError(errorMessage, exception)
    }

    override fun onProgressChange(
        positionMillis: Long,
        durationMillis: Long,
        playableDurationMillis: Long,
        clampedCurrentValues: Boolean
    ) {
        super.onProgressChange(
            positionMillis,
            durationMillis,
            playableDurationMillis,
            clampedCurrentValues
        )
    }

    override fun audioBecomingNoisy() {
        super.audioBecomingNoisy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onLoadStart(uri: String, videoType: String, isLive: Boolean) {
        super.onLoadStart(uri, videoType, isLive)
    }

    override fun onLoad(
        currentPosition: Double,
        duration: Double,
        naturalWidth: Int,
        naturalHeight: Int,
        audioTracks: WritableArray,
        textTracks: WritableArray,
        isLive: Boolean
    ) {
        super.onLoad(
            currentPosition,
            duration,
            naturalWidth,
            naturalHeight,
            audioTracks,
            textTracks,
            isLive
        )
    }

    override fun onBuffer() {
        super.onBuffer()
    }

    override fun onSeek(target: Double?, current: Long) {
        super.onSeek(target, current)
    }

    override fun onReadyForDisplay() {
        super.onReadyForDisplay()
    }

    override fun onPlaybackRateChange(rate: Float) {
        super.onPlaybackRateChange(rate)
    }

    override fun onPlaybackStalled() {
        super.onPlaybackStalled()
    }

    override fun onFullscreenPlayerWillPresent() {
        super.onFullscreenPlayerWillPresent()
    }

    override fun onFullscreenPlayerWillDismiss() {
        super.onFullscreenPlayerWillDismiss()
    }

    override fun onFullscreenPlayerDidPresent() {
        super.onFullscreenPlayerDidPresent()
    }

    override fun onFullscreenPlayerDidDismiss() {
        super.onFullscreenPlayerDidDismiss()
    }

    /**
     * Being an inner class, it reads the outer player field on every call. After detach, duration
     * and position read as 0 and pause/resume do nothing.
     */
    inner class SenderPluginAdapter(
        override var senderView: View,
        override var senderMediaSource: Any,
        override var senderAdsUrl: String,
        override var entry: Map<String, Any>,
        override var pluginPlayerContainer: Any?,
        override var playerObject: Any
    ) : PlayerSenderPlugin {

        override fun getDependencyType(): String {
            return super.getDependencyType()
        }

        override fun playbackDuration(): Long {
            return player?.getDuration() ?: 0
        }

        override fun playbackPosition(): Long {
            return player?.getCurrentPosition() ?: 0
        }

        // Pause the Video
        override fun pluggablePlayerPause() {
            player?.pause()
        }

        // Resume the video
        override fun pluggablePlayerResume() {
            player?.play()
        }
    }
}
