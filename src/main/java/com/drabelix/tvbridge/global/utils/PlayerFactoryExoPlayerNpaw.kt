/*
 * Builds ExoPlayer-based players whose HTTP traffic goes through an NPAW balancer and whose
 * playback is reported to NPAW analytics, and shows them in a custom view. createView asks the
 * base factory for a PlayerExoPlayer, which is built from the customized shared components that
 * own the NPAW plugin, DRM provider and data sources. The factory wraps that player in NpawPlayer
 * and hands it to NpawPlayerView. NpawPlayer forwards its PlayerBase members to the wrapped
 * player, but setting a source also reads youbora options from the source extras and rebuilds the
 * NPAW video adapter. NpawPlayerView attaches the surface, poster, subtitles and ad overlay to the
 * underlying ExoPlayer and detaches or reattaches them on lifecycle pause and resume and on
 * casting start and end.
 */
package com.drabelix.tvbridge.global.utils

import android.annotation.SuppressLint
import android.app.Application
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

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.text.CueGroup
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.ui.AdOverlayInfo
import com.google.android.exoplayer2.ui.AdViewProvider
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.video.VideoSize
import com.npaw.NpawPlugin
import com.npaw.analytics.video.VideoAdapter
import com.npaw.analytics.video.VideoOptions
import com.npaw.core.options.AnalyticsOptions
import com.npaw.core.util.extensions.Log
import com.npaw.exoplayer.ExoPlayerAdapter
import com.npaw.exoplayer.ExoPlayerBalancer
import com.drabelix.player.base.Ad
import com.drabelix.player.base.AdBreak
import com.drabelix.player.base.AspectRatio
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.CastingEnded
import com.drabelix.player.base.CastingStarted
import com.drabelix.player.base.CastingType
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.EventListenerAutoCloseable
import com.drabelix.player.base.EventListenerDispose
import com.drabelix.player.base.Metrics
import com.drabelix.player.base.NetworkState
import com.drabelix.player.base.PerformanceTweaks
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerException
import com.drabelix.player.base.PlayerGesturesTarget
import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.PlayerSurface
import com.drabelix.player.base.PreloadMode
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.ResizeEvent
import com.drabelix.player.base.ScaleType
import com.drabelix.player.base.SeekOptions
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.SeekingRestrictions
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceAuthorization
import com.drabelix.player.base.SourceDrm
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.SupportedFormats
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.Thumbnail
import com.drabelix.player.base.TimeRange
import com.drabelix.player.base.TimelineEvent
import com.drabelix.player.base.TrackRestrictions
import com.drabelix.player.base.VideoTrack
import com.drabelix.player.base.getBoolean
import com.drabelix.player.base.getString
import com.drabelix.player.exoplayer.AuthorizedDataSourceProvider
import com.drabelix.player.exoplayer.DefaultDrmSessionManagerProvider
import com.drabelix.player.exoplayer.DefaultPlayerComponents
import com.drabelix.player.exoplayer.DefaultSharedComponents
import com.drabelix.player.exoplayer.DrmSessionManagerProvider
import com.drabelix.player.exoplayer.PlayerComponents
import com.drabelix.player.exoplayer.PlayerExoPlayer
import com.drabelix.player.exoplayer.PlayerFactoryExoPlayer
import com.drabelix.player.exoplayer.PlayerProxy
import com.drabelix.player.exoplayer.PlayerViewAdvertisement
import com.drabelix.player.exoplayer.SharedComponents
import com.drabelix.tvbridge.configuration.BridgeConfig

import java.net.URISyntaxException
import java.util.Date

/**
 * Sets up Exoplayer with NPAW
 *
 * Reads youbora analytics details from the source.extras.analytics
 *
 * ```json
 * [
 *     { "integration":"youbora",
 *       "content.title":":"
 *     }
 * ]
 * ```
 */
class PlayerFactoryExoPlayerNpaw(private val config: BridgeConfig) : PlayerFactoryExoPlayer(),
    PlayerFactoryVersion {
    override val engineName: String = "Exoplayer"

    /**
     * Has to match the ExoPlayer version used by PlayerExoPlayer
     */
    override val engineVersion: String = "2.19.1"

    /**
     * The view container to which the player will be attached
     */
    override fun createView(parent: ViewGroup): View {
        // The view is created first, but nothing is attached to a player until the assignment at
        // the end, because the player setter is what attaches the surface.
        val view = NpawPlayerView(parent.context)
        val fsi = createPlayer(parent.context)
        // This cast chain only works because createSharedComponents returns
        // CustomizedSharedComponents and its buildIsolatedComponents returns
        // CustomizedPlayerComponents; any other components type would throw ClassCastException
        // here. The plugin taken here is the one owned by those shared components.
        val plugin = ((fsi.components as CustomizedPlayerComponents).sharedComponents as CustomizedSharedComponents).npawPlugin
        // The view and the tracking call only see the wrapper; NpawPlayerView unwraps it again
        // through asPlayerExoPlayer to reach the ExoPlayer surface.
        val player = NpawPlayer(fsi, plugin)
        trackActivePlayer(player)
        view.player = player
        return view
    }

    /**
     * Per-player components: the only change from DefaultPlayerComponents is that audio focus
     * handling is turned off.
     */
    private inner class CustomizedPlayerComponents(
    shared: SharedComponents
            ) : DefaultPlayerComponents(shared) {
        override val handleAudioFocus: Boolean
            get() = false
    }

    /**
     * Shared components that own one NPAW plugin and balancer per instance. They supply the HTTP,
     * cache and DRM plumbing to every player built from them.
     */
    inner class CustomizedSharedComponents(context: Context) : DefaultSharedComponents(context) {
        /**
         * NpawPlugin.Builder needs an Application, so construction throws IllegalStateException
         * when the application context is not one.
         */
        val application: Application =
            context.applicationContext as? Application ?: throw IllegalStateException("Missing application")

        /**
         * Built eagerly in the constructor from the account in config, logging only errors. It is
         * destroyed together with these components in destroy.
         */
        val npawPlugin = NpawPlugin.Builder(application, config.npawAccount).setLogLevel(Log.Level.ERROR).build()
        /**
         * The balancer wraps the plugin and is the source of the HTTP data source factory used for
         * all media requests below.
         */
        val npawBalancer = ExoPlayerBalancer(npawPlugin)

        override fun buildIsolatedComponents(): PlayerComponents {
            return CustomizedPlayerComponents(this)
        }

        /**
         * These overrides are lazy, so they are first built on access, after construction has
         * already created the plugin and balancer.
         */
        override val drmProvider: DrmSessionManagerProvider by lazy { CustomizedDrmSessionManagerProvider() }
        override val baseHttpFactory: HttpDataSource.Factory by lazy {
            // This relies on the balancer returning an OkHttpDataSource.Factory; any other factory
            // type makes the first access throw ClassCastException.
            npawBalancer.getDataSourceFactory() as OkHttpDataSource.Factory
        }
        /**
         * Both builders derive from baseHttpFactory: the data source path wraps it in a read-only
         * cache factory, and the HTTP path returns it directly, which the DRM provider then uses
         * for license requests.
         */
        override val dataSourceFactory: AuthorizedDataSourceProvider by lazy {
            object : AuthorizedDataSourceProvider {
                override fun buildDataSourceFactory(authorization: SourceAuthorization?): CacheDataSource.Factory {
                    return buildReadOnlyDataSourceFactory(baseHttpFactory)
                }

                override fun buildHttpDataSourceFactory(authorization: SourceAuthorization?): HttpDataSource.Factory {
                    return baseHttpFactory
                }
            }
        }
        /**
         * Returns the same provider instance as dataSourceFactory, so the cache and non-cache
         * paths build identical factories.
         */
        override val cacheDataSourceFactory: AuthorizedDataSourceProvider by lazy {
            dataSourceFactory
        }

        /**
         * Base components are torn down first, then the NPAW plugin created with these components.
         */
        override fun destroy() {
            super.destroy()

            npawPlugin.destroy()
        }

        /**
         * A non-null application name from config takes precedence over the name chosen by the
         * base components.
         */
        override val applicationName: String
            get() = config.playerAppName ?: super.applicationName
    }

    /**
     * Handles SourceDrmOverridden itself and leaves every other SourceDrm to the base provider.
     * Both paths end in a LoggingDrmCallback around the HTTP license callback.
     */
    private class CustomizedDrmSessionManagerProvider : DefaultDrmSessionManagerProvider() {



        /**
         * Builds a DRM session manager straight from the overridden DRM description, without going
         * through the base provider's logic.
         */
        private fun buildDrmOverridden(
            dataSourceFactory: AuthorizedDataSourceProvider,
            sourceDrm: SourceDrmOverridden
        ): DrmSessionManager {
            // Maps the key-system string to a DRM scheme UUID, e.g. "com.widevine.alpha" gives
            // C.WIDEVINE_UUID; any unrecognized name gives C.UUID_NIL.
            val type = when (sourceDrm.packageName) {
                "com.widevine.alpha" -> C.WIDEVINE_UUID
                "com.microsoft.playready" -> C.PLAYREADY_UUID
                else -> C.UUID_NIL
            }
            val licenseServer = sourceDrm.licenseServer?.toString() ?: ""
            val forceLicenseServer = sourceDrm.forceLicenseServer
            // License requests go through the provider's HTTP factory for this DRM's
            // authorization, which here is the balancer-backed baseHttpFactory.
            val authorization = dataSourceFactory.buildHttpDataSourceFactory(sourceDrm.authorization)

            // Uses the platform MediaDrm for the chosen scheme and disables multi-session, so one
            // DRM session serves the content.
            return DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(type, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setMultiSession(false).build(
                    LoggingDrmCallback(
                        OverriddenHttpMediaDrmCallback(
                            defaultLicenseUrl = licenseServer,
                            forceDefaultLicenseUrl = forceLicenseServer,
                            dataSourceFactory = authorization
                        ),
                        licenseServer
                    )
                )
        }

        override fun buildDrmSessionManager(
            dataSourceFactory: AuthorizedDataSourceProvider,
            source: Source,
            sourceDrm: SourceDrm
        ): DrmSessionManager? {
            // Only SourceDrmOverridden takes the custom path; everything else falls through to the
            // base implementation.
            return when (sourceDrm) {
                is SourceDrmOverridden -> return buildDrmOverridden(dataSourceFactory, sourceDrm)
                else -> super.buildDrmSessionManager(dataSourceFactory, source, sourceDrm)
            }
        }

        /**
         * Wraps the base HTTP callback so that managers built by the base provider log license
         * traffic with their license URL too.
         */
        override fun createHttpDrmCallback(
            licenseUrl: String,
            forceLicenseUrl: Boolean,
            httpDataSourceFactory: HttpDataSource.Factory
        ): MediaDrmCallback {
            return LoggingDrmCallback(
                super.createHttpDrmCallback(
                    licenseUrl,
                    forceLicenseUrl,
                    httpDataSourceFactory
                ), licenseUrl
            )
        }

    }

    /**
     * Player host view. It stacks video, subtitles, poster and ad overlay, serves as the ad view
     * provider, and drives background pause and resume through the lifecycle of the hosting
     * context.
     */
    class NpawPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
        : FrameLayout(context, attrs, defStyle), PlayerSurface, AdViewProvider {

        /**
         * Each obstruction is reported to the ad overlay info as a controls-purpose view.
         */
        override var adObstructions: List<View> = emptyList()
        val videoFrame = AspectRatioFrameLayout(context)
        /**
         * In edit mode a Space is used instead of a SurfaceView, and the safe cast in
         * attachSurface then sets videoSurface to null.
         */
        val surfaceView: View = if (isInEditMode) Space(context) else SurfaceView(context)
        val posterView: ImageView = AppCompatImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val subtitleView = SubtitleView(context)
        /**
         * Doubles as the ad view group returned by getAdViewGroup and as the holder of the
         * gestures target.
         */
        val adOverlay = PlayerViewAdvertisement(context).apply { fitsSystemWindows = true }

        override fun getAdOverlayInfos(): List<AdOverlayInfo> =
            adObstructions.map { AdOverlayInfo.Builder(it, AdOverlayInfo.PURPOSE_CONTROLS).build() }
        override fun getAdViewGroup(): ViewGroup = adOverlay

        /**
         * Derived from layout in onLayout and pushed to each newly attached player.
         */
        private var isFullscreen: Boolean = false
        /**
         * Local fallback for the background-pause flag, used when the current player cannot be
         * unwrapped to a PlayerExoPlayer.
         */
        private var pausedByBackground: Boolean = false
        private val componentListener = ComponentListener()
        /**
         * Collects the event listeners registered in attachPlayer; detachPlayer invokes it before
         * releasing the surface.
         */
        private val onDetachPlayer = EventListenerDispose()

        var player: PlayerBase? = null
            set(value) {
                // Reassigning the same player does nothing. Otherwise the old player is detached
                // before the new one is attached. Because surfaceAttached is a single flag,
                // reversing that order would make attachSurface skip the new player.
                if (field != value) {
                    field?.let { detachPlayer(it) }
                    field = value
                    value?.let { attachPlayer(it) }

                }
            }

        /**
         * One flag for the single surface. Since it is publicly writable, changing it from outside
         * changes whether attachSurface and detachSurface do anything.
         */
        var surfaceAttached: Boolean = false
        /**
         * Stored on the ad overlay, so both touch delegation here and the overlay use the same
         * target.
         */
        override var gesturesTarget: PlayerGesturesTarget?
            get() = adOverlay.gesturesTarget
            set(value) {
                adOverlay.gesturesTarget = value
            }

        /**
         * Wraps the FrameLayout state together with the background-pause flag, so a recreated view
         * still resumes playback that backgrounding had paused.
         */
        override fun onSaveInstanceState(): Parcelable {
            return Bundle().apply {
                putParcelable("base", super.onSaveInstanceState())
                putBoolean("pausedByBackground", getPausedByBackground())
            }
        }

        /**
         * Any state that is not a Bundle is passed through to FrameLayout unchanged.
         */
        override fun onRestoreInstanceState(state: Parcelable?) {
            if (state is Bundle) {
                super.onRestoreInstanceState(state.getParcelable("base"))
                setPausedByBackground(state.getBoolean("pausedByBackground"))
            } else {
                super.onRestoreInstanceState(state)
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            // When a gestures target is set, its result decides whether the touch is consumed;
            // without one, FrameLayout's default handling applies.
            return gesturesTarget?.onDelegatedTouchEvent(event)
                ?: super.onTouchEvent(event)
        }

        /**
         * The setup order defines drawing order: the aspect-ratio video frame sits at the bottom,
         * the poster above it, and the ad overlay on top. It ends by registering ComponentListener
         * with the lifecycle found from the context. If no LifecycleOwner is found, background
         * pause and resume never run.
         */
        init {
            if (!isInEditMode) {
                // Subtitles follow the user's system caption size and style rather than the
                // defaults.
                subtitleView.setUserDefaultTextSize()
                subtitleView.setUserDefaultStyle()

                // Use the user's default caption style instead of the embedded styles
                subtitleView.setApplyEmbeddedStyles(false)
            }

            addView(videoFrame, LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            ))


            // Subtitles sit inside the aspect-ratio frame, so they stay within the video's fitted
            // box rather than the whole view.
            videoFrame.addView(
                surfaceView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            videoFrame.addView(
                subtitleView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(
                posterView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(
                adOverlay,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )


            // Register for lifecycle
            getLifecycle(context)?.addObserver(componentListener)
        }

        /**
         * Unwraps nested wrappers recursively, e.g. a PlayerProxy around an NpawPlayer yields the
         * NpawPlayer's basePlayer. A proxy with a null base, or any other player type, yields
         * null, and then no surface is attached.
         */
        private fun asPlayerExoPlayer(player: PlayerBase): PlayerExoPlayer? {
            return when {
                player is PlayerExoPlayer -> player
                player is PlayerProxy -> asPlayerExoPlayer(player.base ?: return null)
                player is NpawPlayer -> player.basePlayer
                else -> null
            }
        }
        /**
         * Only players that unwrap to a PlayerExoPlayer get the surface. Every player gets the
         * fullscreen state and the resize and casting listeners.
         */
        private fun attachPlayer(b: PlayerBase) {
            val player = asPlayerExoPlayer(b)
            if (player != null) {
                attachSurface(player)
            }

            // Pushes the fullscreen state already computed by layout, since setFullscreen only
            // notifies on later changes.
            b.fullscreen = isFullscreen

            // Each listener is also added to onDetachPlayer, so detaching the player disposes it.
            // A resize event reapplies the player's current scale type to the frame.
            b.addEventListener(Event.makeEventName<ResizeEvent>(), EventListenerAutoCloseable<ResizeEvent>(b, Event.makeEventName<ResizeEvent>()) {
                videoFrame.resizeMode = toResizeMode(b.scaleType)
            }.also { onDetachPlayer += it })

            // The surface is released while casting starts and reattached when casting ends. The
            // surfaceAttached flag makes repeated events harmless.
            b.addEventListener(Event.makeEventName<CastingStarted>(), EventListenerAutoCloseable<CastingStarted>(b, Event.makeEventName<CastingStarted>()) {
                asPlayerExoPlayer(b)?.let { detachSurface(it) }
            }.also { onDetachPlayer += it })

            b.addEventListener(Event.makeEventName<CastingEnded>(), EventListenerAutoCloseable<CastingEnded>(b, Event.makeEventName<CastingEnded>()) {
                asPlayerExoPlayer(b)?.let { attachSurface(it) }
            }.also { onDetachPlayer += it })

            // Applies the scale type immediately instead of waiting for the first resize event.
            videoFrame.resizeMode = toResizeMode(b.scaleType)
        }

        /**
         * Hands the poster, the video surface and this view as ad provider to the player, and
         * subscribes ComponentListener to cues, playing state and video size. This happens only
         * when no surface is attached yet.
         */
        private fun attachSurface(player:PlayerExoPlayer) {
            if (!surfaceAttached) {
                surfaceAttached = true
                player.exoPlayer.addListener(componentListener)
                player.adViewProvider = this
                player.posterSurface = posterView
                player.videoSurface = surfaceView as? SurfaceView
            }
        }


        /**
         * Listeners are disposed before the surface is released, so no resize or casting event can
         * re-attach the surface of a player that is being removed.
         */
        private fun detachPlayer(b: PlayerBase) {
            onDetachPlayer()

            val player = asPlayerExoPlayer(b)
            if (player != null) {
                detachSurface(player)
            }

        }

        /**
         * Clearing the cues stops the last subtitles from staying on screen after the player is
         * gone or backgrounded.
         */
        private fun detachSurface(player:PlayerExoPlayer) {
            if (surfaceAttached) {
                surfaceAttached = false
                player.exoPlayer.removeListener(componentListener)
                player.adViewProvider = null
                player.posterSurface = null
                player.videoSurface = null
                subtitleView.setCues(null)
            }
        }

        /**
         * Walks the ContextWrapper chain down to the first LifecycleOwner. For example, a wrapper
         * whose base context is a LifecycleOwner yields that owner's lifecycle. A chain that ends
         * in a context that is neither yields null.
         */
        private fun getLifecycle(context: Context): Lifecycle? {
            return when {
                context is LifecycleOwner -> context.lifecycle
                context is ContextWrapper -> getLifecycle(context.baseContext)
                else -> null
            }
        }

        /**
         * Observes the host lifecycle for background handling and receives ExoPlayer text and
         * player events for subtitles, screen-on and aspect ratio.
         */
        private inner class ComponentListener : DefaultLifecycleObserver, TextOutput, Player.Listener {
            /**
             * Looks the lifecycle up again from the view's context and unregisters itself, so the
             * destroyed owner no longer calls into this view.
             */
            override fun onDestroy(owner: LifecycleOwner) {
                val lifecycle = getLifecycle(context)
                lifecycle?.removeObserver(this)
            }

            /**
             * The surface is always released on pause. Playback is only interrupted when the
             * player should not continue in the background, is not already paused and has a loaded
             * source.
             */
            override fun onPause(owner: LifecycleOwner) {
                val player = player ?: return

                asPlayerExoPlayer(player)?.let {
                    detachSurface(it)
                }

                if (!player.continueInBackground && !player.paused && player.state.source != null) {
                    // Live streams are stopped, other content is paused
                    if (player.live) {
                        player.stop()
                    } else {
                        player.pause()
                    }
                    // Marking the pause lets onResume restart only playback that backgrounding
                    // stopped, not playback the user had paused.
                    setPausedByBackground(true)
                }
            }

            override fun onResume(owner: LifecycleOwner) {
                val player = player ?: return

                // The flag is cleared before play, so a second resume does not call play again.
                if (getPausedByBackground()) {
                    setPausedByBackground(false)
                    player.play()
                }

                // The surface is reattached after play is requested; attachSurface returns early
                // if it is still attached.
                asPlayerExoPlayer(player)?.let {
                    attachSurface(it)
                }
            }

            /**
             * Cues arrive here only while the surface is attached, because that is when this
             * listener is registered on the ExoPlayer.
             */
            override fun onCues(cueGroup: CueGroup) {
                subtitleView.setCues(cueGroup.cues)
            }

            /**
             * Deprecated list-based callback, left empty; cues are handled by the CueGroup
             * overload above.
             */
            @Suppress("OVERRIDE_DEPRECATION")
            @Deprecated("No longer used")
            override fun onCues(cues: MutableList<Cue>) {
            }

            /**
             * Keeps the display awake exactly while the ExoPlayer reports that it is playing.
             */
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                keepScreenOn = isPlaying
            }

            /**
             * The ratio accounts for non-square pixels, e.g. 1440x1080 with pixelWidthHeightRatio
             * 1.333 gives about 1.78, and 1920x1080 with ratio 1.0 also gives about 1.78. A height
             * of zero or less falls back to 1f instead of dividing by zero.
             */
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                videoFrame.resizeMode = toResizeMode(player?.scaleType)
                videoFrame.setAspectRatio(
                    if (videoSize.height <= 0) {
                        1f
                    } else {
                        (videoSize.width.toFloat() * videoSize.pixelWidthHeightRatio) / videoSize.height.toFloat()
                    }
                )
            }
        }

        /**
         * STRETCH fills and ignores the aspect ratio, ZOOM crops to fill, and anything else,
         * including a null scale type, fits inside the view.
         */
        protected fun toResizeMode(scaleType: ScaleType?): Int  {
            return when (scaleType) {
                ScaleType.STRETCH -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                ScaleType.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }

        }
        /**
         * Prefers the flag stored on the unwrapped PlayerExoPlayer, so it follows that player. It
         * falls back to the local field when there is no player or it cannot be unwrapped.
         */
        fun getPausedByBackground(): Boolean {
            return player?.let { asPlayerExoPlayer(it)?.pausedByBackground } ?: pausedByBackground
        }

        /**
         * Writes both copies so the value survives a player swap and is available to
         * onSaveInstanceState.
         */
        fun setPausedByBackground(value : Boolean) {
            pausedByBackground = value
            player?.let {
                asPlayerExoPlayer(it)?.pausedByBackground = value
            }
        }


        /**
         * Treats the view as fullscreen when both sides cover at least nine tenths of the display.
         * On a 1920x1080 display the thresholds are 1728 and 972, so a 1920x1080 view counts and a
         * 960x540 view does not.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)

            val metrics = context.resources.displayMetrics
            val menuThreshold9 = metrics.widthPixels * 9 / 10
            val menuThreshold9H = metrics.heightPixels * 9 / 10

            setFullscreen((right - left) >= menuThreshold9 && (bottom - top) >= menuThreshold9H)
        }

        /**
         * Returns early on no change, so a layout pass that does not change fullscreen sends
         * nothing to the player.
         */
        private fun setFullscreen(value: Boolean) {
            if (isFullscreen == value) {
                return
            }

            isFullscreen = value
            player?.fullscreen = value
        }


    }

    /**
     * Every player this factory builds gets these customized components, which is what makes the
     * casts in createView succeed.
     */
    override fun createSharedComponents(context: Context): SharedComponents {
        return CustomizedSharedComponents(context)
    }

    /**
     * Throws when the view has no player, e.g. after the player was set to null.
     */
    override fun getPlayer(view: View): PlayerBase =
        (view as NpawPlayerView).player ?: throw IllegalStateException("Player was not initialized by PlayerFactory")

    /**
     * Any view that is not an NpawPlayerView throws ClassCastException.
     */
    override fun getPlayerSurface(view: View): PlayerSurface = view as NpawPlayerView

    /**
     * Wraps the PlayerExoPlayer and mirrors its state and commands. Setting a source, unloading
     * and destroying also manage the per-source NPAW adapters built from the shared plugin.
     */
    private class NpawPlayer(val basePlayer: PlayerExoPlayer, val npawPlugin: NpawPlugin) : PlayerBase {
        /**
         * Recreated for each non-null source, using the current ExoPlayer instance of basePlayer.
         */
        var exoPlayerAdapter: ExoPlayerAdapter? = null
        /**
         * Assigning any value, including null, first destroys the previous adapter, so setting it
         * to null is how the NPAW video session is torn down.
         */
        var videoAdapter: VideoAdapter? = null
            set(value) {
                field?.destroy()
                field = value
            }

        override val adBreaks: List<Double>
            get() = basePlayer.adBreaks
        override var aspectRatio: AspectRatio?
            get() = basePlayer.aspectRatio
            set(value) {basePlayer.aspectRatio = value}

        override var audioTrack: AudioTrack?
            get() = basePlayer.audioTrack
            set(value) {basePlayer.audioTrack = value}
        override val audioTracks: List<AudioTrack>
            get() = basePlayer.audioTracks
        override var autoPlay: Boolean
            get() = basePlayer.autoPlay
            set(value) {
                basePlayer.autoPlay = value
            }
        override val bufferedRanges: List<TimeRange>
            get() = basePlayer.bufferedRanges
        override val buffering: Boolean
            get() = basePlayer.buffering
        override val canSkipAd: Boolean
            get() = basePlayer.canSkipAd
        override val castingName: String?
            get() = basePlayer.castingName
        override val castingType: CastingType
            get() = basePlayer.castingType
        override fun getContentTime(currentTime: Double): Double {
            return basePlayer.getContentTime(currentTime)
        }
        override var continueInBackground: Boolean
            get() = basePlayer.continueInBackground
            set(value) {
                basePlayer.continueInBackground = value
            }
        override val currentAd: Ad?
            get() = basePlayer.currentAd
        override val currentAdBreak: AdBreak?
            get() = basePlayer.currentAdBreak
        override val currentTime: Double
            get() = basePlayer.currentTime
        override val duration: Double
            get() = basePlayer.duration
        override val ended: Boolean
            get() = basePlayer.ended
        override val error: PlayerException?
            get() = basePlayer.error
        override var fullscreen: Boolean
            get() = basePlayer.fullscreen
            set(value) { basePlayer.fullscreen = value }
        override val live: Boolean
            get() = basePlayer.live
        override val metrics: Metrics
            get() = basePlayer.metrics
        override var muted: Boolean
            get() = basePlayer.muted
            set(value) { basePlayer.muted = value }
        override val networkState: NetworkState
            get() = basePlayer.networkState
        override val paused: Boolean
            get() = basePlayer.paused
        override var performanceTweaks: PerformanceTweaks
            get() = basePlayer.performanceTweaks
            set(value) { basePlayer.performanceTweaks = value }
        override var playbackRate: Double
            get() = basePlayer.playbackRate
            set(value) { basePlayer.playbackRate = value }
        override val playbackRates: List<Double>
            get() = basePlayer.playbackRates
        override val playing: Boolean
            get() = basePlayer.playing
        override var preloadMode: PreloadMode
            get() = basePlayer.preloadMode
            set(value) {basePlayer.preloadMode = value}
        override val ready: Boolean
            get() = basePlayer.ready
        override val readyState: ReadyState
            get() = basePlayer.readyState
        override var scaleType: ScaleType
            get() = basePlayer.scaleType
            set(value) {basePlayer.scaleType = value}
        override val seekableRange: TimeRange
            get() = basePlayer.seekableRange
        override val seeking: Boolean
            get() = basePlayer.seeking
        override var seekingRestrictions: SeekingRestrictions
            get() = basePlayer.seekingRestrictions
            set(value) { basePlayer.seekingRestrictions = value }
        override val seekingTime: Double
            get() = basePlayer.seekingTime
        override val selectedAudioTrack: AudioTrack?
            get() = basePlayer.selectedAudioTrack
        override val selectedTextTrack: TextTrack?
            get() = basePlayer.selectedTextTrack
        override val selectedVideoTrack: VideoTrack?
            get() = basePlayer.selectedVideoTrack
        override val stalled: Boolean
            get() = basePlayer.stalled
        override var startPosition: Double
            get() = basePlayer.startPosition
            set(value) {
                basePlayer.startPosition = value
            }
        override var startPositionType: SeekType
            get() = basePlayer.startPositionType
            set(value) { basePlayer.startPositionType = value }
        override val state: PlayerState
            get() = basePlayer.state
        override val supportedFormats: SupportedFormats
            get() = basePlayer.supportedFormats
        override var textTrack: TextTrack?
            get() = basePlayer.textTrack
            set(value) { basePlayer.textTrack = value }
        override val textTracks: List<TextTrack>
            get() = basePlayer.textTracks
        @Throws(URISyntaxException::class)
        override suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?>? {
            return basePlayer.getThumbnails(positions)
        }
        override val timeline: List<TimelineEvent>
            get() = basePlayer.timeline
        override val timeshiftRange: TimeRange
            get() = basePlayer.timeshiftRange
        override var trackRestrictions: TrackRestrictions
            get() = basePlayer.trackRestrictions
            set(value) { basePlayer.trackRestrictions = value }
        override fun getUTCTimestamp(currentTime: Double): Date? {
            return basePlayer.getUTCTimestamp(currentTime)
        }
        override val utcTimestampOffset: Double?
            get() = basePlayer.utcTimestampOffset
        override val videoHeight: Int
            get() = basePlayer.videoHeight
        override var videoTrack: VideoTrack?
            get() = basePlayer.videoTrack
            set(value) { basePlayer.videoTrack = value }
        override val videoTracks: List<VideoTrack>
            get() = basePlayer.videoTracks
        override val videoWidth: Int
            get() = basePlayer.videoWidth
        override var volume: Double
            get() = basePlayer.volume
            set(value) { basePlayer.volume = value }
        override val waiting: Boolean
            get() = basePlayer.waiting

        /**
         * Copies app-level youbora keys from the "analytics" array in the source extras into the
         * plugin's shared analytics options. Entries whose integration is not "youbora" and keys
         * outside the three handled ones are ignored. Later entries overwrite earlier ones. Keys
         * that are absent leave the previous values in the plugin untouched, so they carry over
         * between sources.
         */
        fun extractYouboraAnalyticsOptions(source: Source?, target: AnalyticsOptions) {
            val array = source?.extras?.optJSONArray("analytics") ?: return
            for (i in 0 until array.length()){
                val item = array.getJSONObject(i)
                if (item.getString("integration", "") == "youbora") {
                    item.keys().forEach {
                        when (it) {
                            "app.name" -> target.setAppName(item.getString(it, null))
                            "device.id" -> target.setDeviceId(item.getString(it, null))
                            "app.releaseVersion" -> target.setAppReleaseVersion(item.getString(it, null))
                        }
                    }
                }
            }
        }
        /**
         * Same scan as extractYouboraAnalyticsOptions, but fills the per-video options passed to
         * the new VideoAdapter. A source without extras or without an "analytics" array leaves the
         * options as constructed.
         */
        fun extractYouboraVideoOptions(source: Source?, target: VideoOptions) {
            val array = source?.extras?.optJSONArray("analytics") ?: return
            for (i in 0 until array.length()){
                val item = array.getJSONObject(i)
                if (item.getString("integration", "") == "youbora") {
                    item.keys().forEach {
                        when (it) {
                            "content.title" -> target.setContentTitle(item.getString(it, null))
                            "content.isLive" -> target.setLive(item.getBoolean(it, false))
                            "content.episodeTitle" -> target.setContentEpisodeTitle(item.getString(it, null))
                            "content.season" -> target.setContentSeason(item.getString(it, null))
                            "content.tvShow" -> target.setContentTvShow(item.getString(it, null))
                            "content.id" -> target.setContentId(item.getString(it, null))
                            "content.program" -> target.setProgram(item.getString(it, null))
                            "content.type" -> target.setContentType(item.getString(it, null))
                            "content.customDimension.1" -> target.setContentCustomDimension1(item.getString(it, null))
                            "content.customDimension.2" -> target.setContentCustomDimension2(item.getString(it, null))
                            "content.channel" -> target.setContentChannel(item.getString(it, null))
                        }
                    }
                }
            }
        }

        /**
         * Tears down the previous NPAW adapters before anything else, so a source change never
         * leaves the old session reporting.
         */
        override var source: Source?
            get() = basePlayer.source
            set(value) {
                exoPlayerAdapter = null
                videoAdapter = null

                if (value != null) {
                    // Fresh video options for each source, while the analytics options live on the
                    // plugin and are updated in place.
                    val videoOptions = VideoOptions()
                    extractYouboraAnalyticsOptions(value, npawPlugin.analyticsOptions)
                    extractYouboraVideoOptions(value, videoOptions)
                    val title = videoOptions.contentTitle
                    // The youbora title fills in only a missing or empty source title. For
                    // example, a source without a metadata title plus content.title "News" is
                    // rebuilt with title "News", and a source already titled "Film" keeps "Film".
                    val newSource = if (value.metadata?.title.isNullOrEmpty() &&
                        !title.isNullOrEmpty()) {
                        value.buildUpon().apply {
                            // Existing metadata is copied and only its title replaced; a source
                            // without metadata gets new metadata that holds just the title.
                            metadata = (metadata?.buildUpon() ?: SourceMetadata.Builder()).apply {
                                this.title = videoOptions.contentTitle
                            }.build()
                        }.build()
                    } else value

                    // The base player receives the source before the adapter is built, so the
                    // adapter binds to the ExoPlayer that plays this source.
                    basePlayer.source = newSource

                    exoPlayerAdapter = ExoPlayerAdapter(basePlayer.components.context, basePlayer.exoPlayer)
                    videoAdapter = npawPlugin.videoBuilder().setPlayerAdapter(exoPlayerAdapter).setOptions(videoOptions).build()
                } else {
                    // A null source only clears the base player; the adapters were already cleared
                    // above.
                    basePlayer.source = null
                }
            }

        override fun clickAd() {
            basePlayer.clickAd()
        }

        override fun addEventListener(eventName: String, listener: EventListener) {
            basePlayer.addEventListener(eventName, listener)
        }

        @Deprecated("Use full initializePlayer", ReplaceWith("initializePlayer"))
        override suspend fun init() {
            basePlayer.init()
        }

        override suspend fun initializePlayer() {
            basePlayer.initializePlayer()
        }

        override fun castToDevice(castingType: CastingType) {
            basePlayer.castToDevice(castingType)
        }

        /**
         * The adapters are cleared first, destroying the NPAW video session, and then the base
         * player is destroyed. The plugin itself belongs to the shared components and stays alive.
         */
        override fun destroy() {
            exoPlayerAdapter = null
            videoAdapter = null
            basePlayer.destroy()
        }

        override fun load() {
            basePlayer.load()
        }

        override fun pause() {
            basePlayer.pause()
        }

        override fun play() {
            basePlayer.play()
        }

        override fun removeEventListener(eventName: String, listener: EventListener) {
            basePlayer.removeEventListener(eventName, listener)
        }

        override fun seek(seekTarget: Double) {
            basePlayer.seek(seekTarget)
        }

        override fun seek(seekTarget: Double, type: SeekType) {
            basePlayer.seek(seekTarget, type)
        }

        override fun seek(seekTarget: Double, type: SeekType, options: SeekOptions) {
            basePlayer.seek(seekTarget, type, options)
        }

        override fun seek(seekTarget: Date) {
            basePlayer.seek(seekTarget)
        }

        override fun setMetadata(metadata: SourceMetadata) {
            basePlayer.setMetadata(metadata)
        }

        override fun skipAd() {
            basePlayer.skipAd()
        }

        override fun stop() {
            basePlayer.stop()
        }

        override fun stopCasting() {
            basePlayer.stopCasting()
        }

        /**
         * Like destroy, this ends the NPAW video session before the base player unloads. A later
         * source assignment builds new adapters.
         */
        override fun unload() {
            exoPlayerAdapter = null
            videoAdapter = null

            basePlayer.unload()
        }

    }
}
