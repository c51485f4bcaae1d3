/*
 * A FrameLayout that stacks a video surface, subtitle layer, poster image and ad overlay, and
 * connects them to whichever PlayerBase is assigned to `player`. Assigning a player releases the
 * previous one and attaches the new one. Attaching subscribes to resize and casting events. The
 * surface wiring happens only when the player resolves to a PlayerExoPlayer, directly or through
 * PlayerProxy wrappers. The surfaceAttached flag makes attach and detach run once per transition.
 * A lifecycle observer found by unwrapping the context halts playback on pause and restarts it on
 * resume, and onLayout derives the fullscreen flag from the view's size.
 */
package com.drabelix.player.exoplayer

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Space
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.text.CueGroup
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.ui.AdOverlayInfo
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.video.VideoSize
import com.drabelix.player.base.CastingEnded
import com.drabelix.player.base.CastingStarted
import com.drabelix.player.base.EventListenerDispose
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerGesturesTarget
import com.drabelix.player.base.PlayerSurface
import com.drabelix.player.base.ResizeEvent
import com.drabelix.player.base.ScaleType
import com.drabelix.player.base.addEventListenerAutoClose

public class PlayerViewExoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), AdViewProvider, PlayerSurface {
    /**
     * The setter does nothing for the same instance; otherwise the old player's subscriptions and
     * surfaces are released before the new one is attached, so only one player is wired to this
     * view.
     */
    public var player: PlayerBase? = null
        set(value) {
            if (field == value) {
                return
            }
            field?.let { detachPlayer(it) }
            field = value
            value?.let { attachPlayer(it) }
        }

    /**
     * The last value computed in onLayout, pushed to each newly attached player.
     */
    private var isFullscreen: Boolean = false

    private val componentListener = ComponentListener()
    /**
     * True while an ExoPlayer holds this view's listener and surfaces; attachSurface and
     * detachSurface check it so repeated calls do nothing.
     */
    public var surfaceAttached = false
    /**
     * Set only when onPause halted playback, so onResume restarts just what it stopped; it is also
     * saved and restored with the view state.
     */
    public var pausedByBackground = false

    private fun attachPlayer(player: PlayerBase) {
        asPlayerExoPlayer(player)?.let { attachSurface(it) }
        player.fullscreen = isFullscreen
        player.run {
            // Each subscription's closer is added to onDetachPlayer so detachPlayer can cancel
            // them together; during casting the surfaces are released and reattached when casting
            // ends.
            onDetachPlayer += addEventListenerAutoClose<ResizeEvent> {
                videoFrame.resizeMode = toResizeMode(scaleType)
            }
            onDetachPlayer += addEventListenerAutoClose<CastingStarted> {
                asPlayerExoPlayer(player)?.let { detachSurface(it) }
            }
            onDetachPlayer += addEventListenerAutoClose<CastingEnded> {
                asPlayerExoPlayer(player)?.let { attachSurface(it) }
            }
        }
        // Applies the current scale type right away, since the ResizeEvent listener only reacts to
        // later changes.
        videoFrame.resizeMode = toResizeMode(player.scaleType)
    }

    /**
     * Collects the closers for the current player's event subscriptions; invoking it in
     * detachPlayer cancels them all.
     */
    private val onDetachPlayer = EventListenerDispose()

    private fun attachSurface(player: PlayerExoPlayer) {
        if (surfaceAttached) {
            return
        } else {
            this.surfaceAttached = true
        }
        player.exoPlayer.addListener(componentListener)
        player.adViewProvider = this
        player.posterSurface = posterView
        // In edit mode surfaceView is a Space, so the cast yields null and no video surface is
        // set.
        player.videoSurface = surfaceView as? SurfaceView
    }

    private fun detachPlayer(player: PlayerBase) {
        // Subscriptions are closed first, so a later CastingEnded event from the old player cannot
        // reattach this view's surfaces.
        onDetachPlayer()
        asPlayerExoPlayer(player)?.let { detachSurface(it) }
    }

    private fun detachSurface(player: PlayerExoPlayer) {
        if (!surfaceAttached) {
            return
        } else {
            this.surfaceAttached = false
        }
        player.exoPlayer.removeListener(componentListener)
        player.adViewProvider = null
        player.posterSurface = null
        player.videoSurface = null
        // Clears any cues still shown so the old player's subtitles do not remain on screen.
        subtitleView.setCues(null)
    }

    /**
     * Unwraps proxies recursively; a proxy with a null base, or any other player type, yields
     * null, which skips all surface wiring.
     */
    private fun asPlayerExoPlayer(playerBase: PlayerBase): PlayerExoPlayer? = when (playerBase) {
        is PlayerExoPlayer -> playerBase
        is PlayerProxy -> playerBase.base?.let { asPlayerExoPlayer(it) }
        else -> null
    }

    /**
     * A null or unlisted scale type falls back to fit.
     */
    protected fun toResizeMode(type: ScaleType?) = when (type) {
        ScaleType.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        ScaleType.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    private inner class ComponentListener : TextOutput, Player.Listener, DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            // Looks up the same lifecycle that init registered with, by unwrapping this view's
            // context again.
            getLifecycle(this@PlayerViewExoPlayer.context)?.removeObserver(this)
        }

        /**
         * With no player nothing happens; otherwise playback halted by onPause is restarted, a
         * proxy is notified, and the surfaces are reattached, in that order.
         */
        override fun onResume(owner: LifecycleOwner) = runWith(this@PlayerViewExoPlayer.player) {
            if (pausedByBackground) {
                pausedByBackground = false
                play()
            }
            if (this is PlayerProxy) {
                onLifecycleResume()
            }
            asPlayerExoPlayer(this)?.let { attachSurface(it) }
        }

        override fun onPause(owner: LifecycleOwner) = runWith(this@PlayerViewExoPlayer.player) {
            asPlayerExoPlayer(this)?.let { detachSurface(it) }
            // Playback is halted only when it is running with a source and background playback is
            // not allowed; live streams are stopped, others paused.
            if (!continueInBackground && !paused && state.source != null) {
                pausedByBackground = true
                if (live) {
                    stop()
                } else {
                    pause()
                }
            }
            if (this is PlayerProxy) {
                onLifecyclePause()
            }
        }

        @Deprecated("No longer used")
        override fun onCues(cues: MutableList<Cue>) {
        }

        override fun onCues(cueGroup: CueGroup) {
            subtitleView.setCues(cueGroup.cues)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Keeps the screen awake only while playback is actually progressing.
            keepScreenOn = isPlaying
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            videoFrame.resizeMode = toResizeMode(player?.scaleType)
            // The ratio is width times pixel aspect over height; for example, 1920x1080 with
            // square pixels gives about 1.78, and a non-positive height falls back to 1 so there
            // is no division by zero.
            videoFrame.setAspectRatio(if (videoSize.height <= 0) 1f else videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height)
        }
    }

    public val videoFrame: AspectRatioFrameLayout
    public val surfaceView: View
    public val posterView: ImageView
    public val subtitleView: SubtitleView
    public val adOverlay: PlayerViewAdvertisement

    override var adObstructions: List<View> = emptyList()

    init {
        videoFrame = AspectRatioFrameLayout(context)
        // A Space replaces the SurfaceView in the layout editor preview.
        surfaceView = if (isInEditMode) {
            Space(context)
        } else {
            SurfaceView(context)
        }
        posterView = AppCompatImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        subtitleView = SubtitleView(context)
        adOverlay = PlayerViewAdvertisement(context).apply {
            fitsSystemWindows = true
        }

        // Subtitle size and style follow the user's system caption settings, and styles embedded
        // in the media are ignored.
        if (!isInEditMode) {
            subtitleView.run {
                setUserDefaultTextSize()
                setUserDefaultStyle()
                setApplyEmbeddedStyles(false)
            }
        }

        // Child order sets drawing order: the video frame first, with subtitles inside it so they
        // follow the video's aspect ratio, then the poster over it, and the ad overlay on top.
        addView(videoFrame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        videoFrame.run {
            addView(surfaceView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            addView(subtitleView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        addView(posterView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(adOverlay, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // The observer is added once per view here and removed in onDestroy; if no lifecycle is
        // found, background handling never runs.
        getLifecycle(context)?.addObserver(componentListener)
    }

    /**
     * Walks the ContextWrapper chain until a LifecycleOwner is found; it returns null when the
     * chain ends without one.
     */
    private fun getLifecycle(context: Context): Lifecycle? {
        return when (context) {
            is LifecycleOwner -> context.lifecycle
            is ContextWrapper -> getLifecycle(context.baseContext)
            else -> null
        }
    }

    /**
     * Forwards only real changes, so repeated layouts with the same result do not touch the
     * player.
     */
    private fun setFullscreen(value: Boolean) {
        if (isFullscreen != value) {
            isFullscreen = value
            player?.fullscreen = isFullscreen
        }
    }

    /**
     * Every registered obstruction is reported to the ad SDK with the controls purpose.
     */
    override fun getAdOverlayInfos() = adObstructions.map {
        AdOverlayInfo.Builder(it, AdOverlayInfo.PURPOSE_CONTROLS)
            .build()
    }

    override fun getAdViewGroup(): ViewGroup = adOverlay

    override var gesturesTarget: PlayerGesturesTarget?
        get() = adOverlay.gesturesTarget
        set(value) {
            adOverlay.gesturesTarget = value
        }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // The view counts as fullscreen when it covers at least 90% of the display in both directions.
        val displayMetrics = context.resources.displayMetrics
        // Integer math; for example, a 1080x2400 display gives thresholds 972 and 2160, so a
        // 1080x2200 view counts as fullscreen but a 1080x2000 view does not.
        val screenWidth = displayMetrics.widthPixels * 9 / 10
        val screenHeight = displayMetrics.heightPixels * 9 / 10

        val containsBigHorizontal = (r - l) >= screenWidth
        val containsBigVertical = (b - t) >= screenHeight

        setFullscreen(containsBigHorizontal && containsBigVertical)
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        // State that is not a Bundle is passed straight to super; a Bundle is read with the keys
        // written by onSaveInstanceState.
        val bundle = state as? Bundle

        if (bundle == null) {
            super.onRestoreInstanceState(state)
        } else {
            super.onRestoreInstanceState(bundle.getParcelable("base"))
            pausedByBackground = bundle.getBoolean("pausedByBackground")
        }
    }

    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        // The superclass state is nested under "base" so onRestoreInstanceState can hand it back
        // unchanged.
        bundle.putParcelable("base", super.onSaveInstanceState())
        bundle.putBoolean("pausedByBackground", pausedByBackground)
        return bundle
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent) = gesturesTarget?.onDelegatedTouchEvent(event) ?: super.onTouchEvent(event)
}

/**
 * Runs [block] on [receiver] when there is one.
 */
private inline fun <T : Any> runWith(receiver: T?, block: T.() -> Unit) {
    receiver?.block()
}
