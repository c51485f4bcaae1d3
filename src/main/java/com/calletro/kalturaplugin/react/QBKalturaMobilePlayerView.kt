/*
 * Hosts a Kaltura player inside a React Native view: construction inflates a layout, creates a
 * PlayerKaltura bound to its inner container when KalturaPlayerPlugin.instance exists, and
 * registers this view as the player's listener. Host setters such as setMuted, setVideoRate and
 * track selection go straight to the player. Player callbacks come back through the
 * CombinedEventListener overrides and go out as load, progress, seek, ad, track and subtitle
 * events. The player, the cached sender adapter and the progress chain are shared state.
 * setPlayableItem opens the entry, canPlay starts progress reporting, and onDetachedFromRN tears
 * everything down in a fixed order.
 */
package com.calletro.kalturaplugin.react

import android.content.Context
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout

import com.calletro.kalturaplugin.KalturaPlayerPlugin
import com.calletro.kalturaplugin.R
import com.calletro.kalturaplugin.api.IPlayer
import com.calletro.kalturaplugin.api.PlayerTracksState
import com.calletro.kalturaplugin.api.VideoPlayerEvent
import com.calletro.kalturaplugin.kaltura.PlayerKaltura
import com.calletro.kalturaplugin.react.utility.ReactArgumentsBuilder
import com.calletro.kalturaplugin.react.utility.Shared
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.util.APLogger
import com.calletro.util.OSUtil
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.kaltura.android.exoplayer2.Format
import com.kaltura.android.exoplayer2.text.Cue
import com.kaltura.android.exoplayer2.ui.PlayerView
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PlayerEvent

import gb.h_2

import ib.a_2

import java.util.concurrent.TimeUnit

import jb.b_2

class QBKalturaMobilePlayerView(context: Context) : FrameLayout(context), QuickBrickPlayer, IPlayer.CombinedEventListener {

    /**
     * The inner container found in the inflated layout; the player attaches its output here.
     */
    private lateinit var playerViewParent: RelativeLayout
    /**
     * Root of the inflated layout; it is added as this view's child and also handed to the sender
     * adapter.
     */
    private var senderView: View? = null
    /**
     * Null when no plugin instance existed at construction, and set back to null in
     * onDetachedFromRN, so every use goes through a null-safe call.
     */
    var player: IPlayer? = null
    private var playerView: PlayerView? = null
    /**
     * Built on the first getSenderPluginAdapter call and reused, so the plugin manager sees one
     * object for create, progress, finish and dismiss until releaseSenderPluginAdapter clears it.
     */
    private var senderPluginAdapter: SenderPluginAdapter? = null
    private var currentState: String? = null
    private var entry: Map<String, Any>? = null
    /**
     * Holds the progress chain built in videoReady; onDetachedFromRN disposes it.
     */
    private var playbackProgressObservable: b_2? = null
    /**
     * Starts true; setSystemUIVisibility uses it to choose between cleared flags and the immersive
     * fullscreen flag set.
     */
    private var inlineFlag = true

    init {
        senderView = OSUtil.getLayoutInflater(context).inflate(R.layout.kaltura_video_view, null)
        playerViewParent = senderView!!.findViewById(R.id.kaltura_player_video_view)
        addView(senderView)

        KalturaPlayerPlugin.instance?.let {
            player = PlayerKaltura(
                context, it.partnerId,
                it.isAutoFitEnabled, it.type
            ).apply {
                // Passing this view as the listener routes the player's callbacks into the
                // overrides below.
                attach(playerViewParent, this@QBKalturaMobilePlayerView)
            }

            setSystemUIVisibility()
        }
    }

    // Sender plugin adapter
    private fun createSenderPluginAdapter(player: IPlayer) =
        SenderPluginAdapter(
            senderView!!,
            Any(),
            player.adsUrl ?: "",
            player.entry as Map<String, Any>,
            playerView,
            player.playerImpl!!
        ).also {
            // Cached here so later lookups return this same instance.
            senderPluginAdapter = it
        }

    /**
     * Pause, resume, position and duration go to the outer view's current player, not to
     * playerObject, so after detach they do nothing and report 0.
     */
    inner class SenderPluginAdapter(
        override var senderView: View,
        override var senderMediaSource: Any,
        override var senderAdsUrl: String,
        override var entry: Map<String, Any>,
        override var pluginPlayerContainer: Any?,
        override var playerObject: Any
    ) : PlayerSenderPlugin {
        override fun pluggablePlayerPause() {
            player?.pause()
        }

        override fun pluggablePlayerResume() {
            player?.play()
        }

        override fun playbackPosition(): Long {
            return player?.currentPosition ?: 0
        }

        override fun playbackDuration(): Long {
            return player?.duration ?: 0
        }
    }

    override fun setPlayerState(currentState: String?) {
        this.currentState = currentState
    }




    /**
     * Returns the cached adapter, or builds and caches one for the given player.
     */
    private fun getSenderPluginAdapter(player: IPlayer) = senderPluginAdapter ?: createSenderPluginAdapter(player)

    private fun refreshPlayerLayout() {
        val videoFormat = player?.videoFormat
        // Until the player reports a video format, the surface keeps whatever layout it already
        // has.
        if (videoFormat == null) {
            return
        }

        // Fit the video surface and subtitles to the video's aspect ratio inside this view.
        val width = width - left
        val height = height - top

        val videoWidth = videoFormat.width
        val videoHeight = videoFormat.height

        // Compares the view's aspect ratio with the video's. With a 1000x500 view at left 0 and a
        // 640x480 video, 2.0 > 1.33, so the video is fitted to the height: adjustedWidth =
        // 640*500/480 = 666 and final_width = (1000-666)/2 = 167, which centres it horizontally.
        val isHorizontal = width.toFloat() / height > videoWidth.toFloat() / videoHeight
        if (isHorizontal && videoWidth > 0 && videoHeight > 0) {
            val adjustedWidth = videoWidth * height / videoHeight
            val final_width = (width - adjustedWidth) / 2 + left
            playerView?.videoSurfaceView
                ?.layout(final_width, top, adjustedWidth + final_width, top + height)
            playerView?.subtitleView?.layout(final_width, top, adjustedWidth + final_width, top + height)
        } else {
            // Fits to the width. A 1920x1080 view with a 1280x720 video gives adjustedHeight =
            // 720*1920/1280 = 1080 and final_height = 0.
            val adjustedHeight = videoHeight * width / videoWidth
            val final_height = (height - adjustedHeight) / 2 + top
            playerView?.videoSurfaceView
                ?.layout(left, final_height, left + width, final_height + adjustedHeight)
            playerView?.subtitleView?.layout(left, final_height, left + width, final_height + adjustedHeight)
        }
    }

    /**
     * When loaded is true it sends onLoad with empty track arrays and 0x0 if no format is known;
     * otherwise it sends a progress update. Both paths finish by refitting the surface.
     */
    private fun reportVideoState(player: IPlayer, loaded: Boolean) {
        val audioTracks = Arguments.createArray()
        val textTracks = Arguments.createArray()
        if (loaded) {
            val videoFormat = player.videoFormat
            val duration = player.duration
            val currentPosition = player.currentPosition
            val videoWidth = videoFormat?.width ?: 0
            val videoHeight = videoFormat?.height ?: 0
            val videoTracks = Arguments.createArray()
            onLoad(duration, currentPosition, videoWidth, videoHeight, audioTracks, textTracks, videoTracks, player.isCurrentWindowLive)
        } else {
            onProgressChange(player.currentPosition, player.bufferedPosition, player.duration, player.isCurrentWindowLive)
        }
        refreshPlayerLayout()
    }

    /**
     * Both branches request short-edge cutout mode on API 28 and later. This cast requires the
     * context to be a ThemedReactContext.
     */
    private fun setSystemUIVisibility() {
        if (inlineFlag) {
            if (Build.VERSION.SDK_INT >= 28) {
                (context as ThemedReactContext).currentActivity?.window?.attributes.let {
                    it?.layoutInDisplayCutoutMode = (WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
                }
            }
            // Inline mode clears all system UI flags, so the bars show normally.
            systemUiVisibility = 0
        } else {
            if (Build.VERSION.SDK_INT >= 28) {
                (context as ThemedReactContext).currentActivity?.window?.attributes.let {
                    it?.layoutInDisplayCutoutMode = (WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
                }
            }
            // Fullscreen mode hides the status and navigation bars, lays content out behind them,
            // and uses sticky immersive so the bars hide again after a swipe.
            systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }

    /**
     * The first lambda tests whether the player is playing; the second reads its current position,
     * which is null once the player has been cleared.
     */
    private fun timeUpdate(): h_2<Long> =
        h_2.f(1, TimeUnit.SECONDS, a_2.a())
        .d { aLong -> player?.isPlaying == true }
        .g {
            player?.currentPosition
        }

    fun setSource(source: ReadableMap) {
    }

    fun setVideoRate(rate: Float) {
        player?.setVideoRate(rate)
        // The rate change is reported to the host even when no player exists.
        onPlaybackRateChange(rate)
    }

    override fun setInline(inline: Boolean) {
        // Only stored here; it takes effect on the next setSystemUIVisibility call, which happens
        // on layout, play, pause or setPlayableItem.
        inlineFlag = inline
    }

    fun setMuted(muted: Boolean) {
        player?.setMuted(muted)
    }

    fun setAutoplay(autoplay: Boolean) {
        player?.setAutoplay(autoplay)
    }

    fun setNowPlaying(nowPlaying: Boolean) {
         player?.enableNowPlaying(nowPlaying)
    }

    fun setAudioLanguage(lang: String?) {
        player?.setAudioLanguage(lang)
    }

    override fun requestLayout() {
        super.requestLayout()
        // The posted runnable forces a full measure and layout pass at the current size on a later
        // loop turn, instead of relying on the host to act on the request.
        post(measureAndLayout)
    }

    /**
     * EXACTLY specs at the current width and height size the children without changing this view's
     * own bounds.
     */
    private val measureAndLayout = Runnable {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
    }

    fun playerSeekTo(time: Long) {
        player?.let {
            // The seek event is sent before seeking, so it carries the position from before the
            // jump.
            onSeek(it.currentPosition.toDouble(), time, it.duration, it.isCurrentWindowLive)
            it.seekTo(time)
        }
    }

    //Player Events
    override fun onAdEvent(adEvent: VideoPlayerEvent, mapAdInfo: Map<String, Any>) {
        // Ad events carry the content position, or 0 without a player.
        sendAdEvent(adEvent, mapAdInfo, player?.contentPosition ?: 0L)
    }

    override fun onKalturaError(kalturaError: PKError) {
        // A missing message becomes an empty string, and a cause that is absent or not an
        // Exception is replaced with a blank Exception.
        onError(kalturaError.message ?: "", kalturaError.exception as? Exception ?: Exception())
    }

    override fun onKalturaStateChanged(playerEvent: PlayerEvent.Type, stateReady: Boolean) {
        APLogger.debug(TAG, "onKalturaStateChanged onPlayerStateChanged playWhenReady $stateReady state $playerEvent")
        // Event types other than these four are logged and ignored.
        when (playerEvent) {
            PlayerEvent.canPlay -> {
                videoReady(stateReady)
            }
            PlayerEvent.ended -> {
                videoFinished()
            }
            PlayerEvent.play -> {
                onResume(player?.currentPosition ?: 0L, "onKalturaStateChanged")
            }
            PlayerEvent.pause -> {
                onPause(player?.currentPosition ?: 0L, "onKalturaStateChanged")
            }
        }
    }

    override fun onTracksChanged(tracksState: PlayerTracksState) {
        val audioTracks = Arguments.createArray()
        val textTracks = Arguments.createArray()
        val videoTracks = Arguments.createArray()
        // Shared.collectTracks fills the three empty arrays, which are sent with the current
        // selections and whether an ad is playing (false without a player).
        Shared.collectTracks(tracksState, audioTracks, textTracks, videoTracks)
        onTracksChanged(audioTracks, textTracks, videoTracks,
            tracksState.audioSelection, tracksState.textSelection, tracksState.videoSelection,
            player?.isPlayingAd ?: false)
    }

    override fun onCues(cues: List<Cue>) {
        val subtitljes = Arguments.createArray()
        // Each cue's text becomes one string entry; an empty cue list sends an empty array.
        cues.forEach {
            subtitljes.pushString(it.text.toString())
        }
        sendEvent(VideoPlayerEvent.eventSubtitles, ReactArgumentsBuilder()
            .putArray("subtitles", subtitljes).build())
    }

    /**
     * Announces readiness and buffering first; the resume event is sent only when loaded is true.
     */
    private fun videoReady(loaded: Boolean) {
        onReadyForDisplay()
        isBuffering(false)

        if (loaded) {
            onResume(player?.currentPosition ?: 0L, VideoPlayerEvent.PlayWhenReadyChangeReason.VideoReady.value)
        }
        // The chain is rebuilt only when none exists or its b() returns true, so repeated canPlay
        // events do not stack duplicate reporters.
        if (playbackProgressObservable == null || playbackProgressObservable?.b() as Boolean) {
            playbackProgressObservable =
                timeUpdate()
                    .n(a_2.a())
                    .h(a_2.a())
                    .k { aLong ->
                        player?.let {
                            // Each time this lambda runs, the same position is reported both to
                            // the host and to the plugin manager through the shared adapter.
                            onProgressChange(it.currentPosition, it.bufferedPosition, it.duration, it.isCurrentWindowLive)
                            PlayerDependencyPluginManager.playerProgressUpdate(getSenderPluginAdapter(it), it.currentPosition, it.duration)
                        }
                    }
        }
        player?.let { reportVideoState(it, loaded) }
    }

    /**
     * Reports buffering, then a stall, then a pause, all at the current position.
     */
    private fun videoIdle() {
        isBuffering(true)
        onPlaybackStalled(player?.currentPosition ?: 0L)
        onPause(player?.currentPosition ?: 0L, "idle")
    }

    private fun videoBuffering() {
        isBuffering(true)
    }

    private fun videoFinished() {
        player?.let {
            // The plugin manager decides when the item is done; only when onFinish runs does the
            // player stop autoplay, rewind to 0 and send onEnd.
            PlayerDependencyPluginManager.playerDidFinishPlayItem(getSenderPluginAdapter(it), object : PlayerEventCompletionListener {
                override fun onFinish(done: Boolean) {
                    it.setPlayWhenReady(false)
                    it.seekTo(0)
                    onEnd()
                }
            })
            // Reports position equal to duration so plugins see progress reach the end.
            PlayerDependencyPluginManager.playerProgressUpdate(getSenderPluginAdapter(it), it.duration, it.duration)
        }
    }

    override fun onPositionUpdate(currentPosition: Long, duration: Long, bufferedPosition: Long) {

    }

    override fun onSeekCompleted(position: Long, duration: Long, bufferedPosition: Long, isLive: Boolean) {
        sendSeekProcessed(position, duration, isLive)
    }

    private fun isBuffering(isBuffering: Boolean) {
        sendEvent(VideoPlayerEvent.eventBuffer, null)
    }

    override fun setPlayableItem(source: ReadableMap) {

        // An empty map logs an error and skips both opening and playerDidCreate; system UI is
        // applied either way.
        entry = source.toHashMap()
        if (!entry.isNullOrEmpty()) {
            player?.open(entry!!)
            player?.let { it1 ->
                getSenderPluginAdapter(it1)?.let { it2 ->
                    PlayerDependencyPluginManager.playerDidCreate(it2)
                }
            }
        } else {
            APLogger.error(TAG, "Null or empty entry passed to the player")
        }

        setSystemUIVisibility()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Each layout pass reapplies the system UI flags and refits the surface to the new bounds.
        super.onLayout(changed, left, top, right, bottom)
        setSystemUIVisibility()
        refreshPlayerLayout()
    }

    private fun releaseSenderPluginAdapter() {
        senderPluginAdapter = null
    }

    private fun setTvControlLogic(): Boolean {

        return true
    }

    private fun setMobileLogic(): Boolean {

        return true
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {

        if (OSUtil.isTv()) {
            setTvControlLogic()
        } else {
            setMobileLogic()
        }
        // Whichever branch runs, the event is always handed on to the default dispatch.
        return super.dispatchKeyEvent(event)
    }

    fun pause() {
        // System UI is reapplied before playback changes, so a changed inline flag takes effect
        // here.
        setSystemUIVisibility()
        player?.pause()
    }

    fun play() {
        setSystemUIVisibility()
        player?.play()
    }

    fun stop() {
        player?.stop()
    }

    fun onDetachedFromRN() {
        super.onDetachedFromWindow()
        // The dismiss call uses the existing adapter, or builds one, before the adapter is
        // released. The progress chain is disposed before the player is detached and cleared, so
        // later player calls do nothing.
        player?.let { PlayerDependencyPluginManager.playerDidDismiss(getSenderPluginAdapter(it)) }
        releaseSenderPluginAdapter()
        playbackProgressObservable?.dispose()
        player?.detach()
        removeAllViews()
        player = null
    }

    fun selectTextTrackById(id: String?) {
        player?.selectTextTrackById(id)
    }

    fun selectAudioTrackById(trackId: String) {
        player?.selectAudioTrackById(trackId)
    }

    fun selectVideoTrackById(id: String?) {
        player?.selectVideoTrackById(id)
    }

    fun showSubtitlesLanguage(lang: String?) {
        player?.setTextLanguage(lang)
    }

    override fun getPlayerView(): View = this

    fun showNativeSubtitles(show: Boolean) {
        val subtitleView: FrameLayout? = playerView?.subtitleView
        // INVISIBLE hides the subtitles but keeps their space in the layout.
        subtitleView?.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        /**
         * Tag used for this view's debug and error logs.
         */
        private val TAG = "KalturaPlayerView"
    }

}
