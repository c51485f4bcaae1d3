/*
 * Builds a per-player set of components on top of SharedComponents. Most properties delegate to
 * the shared instance, while the analytics collector, event logger, load control, track selector
 * and track extractors are created lazily for each instance. adjust applies audio attributes,
 * audio focus handling, scaling mode and default seek parameters to an ExoPlayer.Builder.
 * Subclasses change those values by overriding the open properties. getSeekParameters picks
 * DEFAULT or CLOSEST_SYNC from the source's DRM and whether the device reports a television UI
 * mode.
 */
package com.drabelix.player.exoplayer

import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLivePlaybackSpeedControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.LivePlaybackSpeedControl
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.offline.DownloaderFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelector
import com.google.android.exoplayer2.util.Clock
import com.google.android.exoplayer2.util.EventLogger
import com.drabelix.player.base.PerformanceTweaks
import com.drabelix.player.base.PlayerNotificationBuilder
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceSerializer
import com.drabelix.player.base.SupportedFormats
import com.drabelix.player.base.TimeProvider
import com.drabelix.player.base.impl.ChaptersPropertyProvider
import com.drabelix.player.base.impl.ServerAdsManagerProvider
import com.drabelix.player.base.impl.ThumbnailPropertyProvider

@Suppress("MemberVisibilityCanBePrivate", "CanBeParameter", "LeakingThis")
open class DefaultPlayerComponents(val sharedComponents: SharedComponents) : PlayerComponents {
    /**
     * Re-evaluated on every access from the current configuration of the shared context.
     */
    val isTelevision: Boolean get() = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_TELEVISION) != 0
    /**
     * Returns a new builder on each read, so a subclass override can set further fields before
     * adjust calls build().
     */
    open val audioAttributes: AudioAttributes.Builder
        get() = AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
    /**
     * Passed with the attributes to setAudioAttributes, so the player handles audio focus itself.
     */
    open val handleAudioFocus: Boolean get() = true
    open val videoScalingMode: Int get() = C.VIDEO_SCALING_MODE_SCALE_TO_FIT

    /**
     * This instance is not passed along, so overrides made in a subclass are not carried into the
     * isolated components.
     */
    override fun buildIsolatedComponents(): PlayerComponents {
        return sharedComponents.buildIsolatedComponents()
    }

    /**
     * Nothing is released here; neither the lazily built members nor the shared delegates are torn
     * down by this class.
     */
    override fun destroy() {
    }

    /**
     * getSeekParameters(null) always gives SeekParameters.DEFAULT, so the builder starts with
     * default seeking; CLOSEST_SYNC comes only from calls that pass a Source.
     */
    override fun adjust(builder: ExoPlayer.Builder) {
        builder.setAudioAttributes(audioAttributes.build(), handleAudioFocus)
            .setVideoScalingMode(videoScalingMode)
            .setSeekParameters(getSeekParameters(null))
    }

    /**
     * CLOSEST_SYNC needs all three conditions at once: a source is given, its drm is not empty,
     * and isTelevision is true. For example, a DRM source on a phone gets DEFAULT.
     */
    override fun getSeekParameters(source: Source?): SeekParameters =
            if (source == null || source.drm.isEmpty() || !isTelevision) {
                SeekParameters.DEFAULT
            } else {
                SeekParameters.CLOSEST_SYNC
            }

    /**
     * Created once per instance on first access and reused after that.
     */
    override val analyticsCollector: AnalyticsCollector by lazy { DefaultAnalyticsCollector(Clock.DEFAULT) }
    /**
     * Each property-reference delegate reads the matching sharedComponents property on every
     * access, so these values follow the shared object rather than being copied here.
     */
    override val backgroundNotification: PlayerNotificationBuilder by sharedComponents::backgroundNotification
    override val bandwidthMeter: BaseBandwidthMeter by sharedComponents::bandwidthMeter
    override val cacheDataSourceFactory: AuthorizedDataSourceProvider by sharedComponents::cacheDataSourceFactory
    override val chaptersProvider: ChaptersPropertyProvider by sharedComponents::chaptersProvider
    override val clientAdsLoaderProvider: ClientAdsLoaderProvider by sharedComponents::clientAdsLoaderProvider
    override val context: Context by sharedComponents::context
    override val dataSourceFactory: AuthorizedDataSourceProvider by sharedComponents::dataSourceFactory
    override val downloaderFactory: DownloaderFactory by sharedComponents::downloaderFactory
    override val downloadsDatabaseProvider: DatabaseProvider by sharedComponents::downloadsDatabaseProvider
    override val drmProvider: DrmSessionManagerProvider by sharedComponents::drmProvider
    override val eventLogger: AnalyticsListener by lazy { EventLogger() }
    /**
     * A custom getter rather than lazy, so every read builds a new controller.
     */
    override val livePlaybackSpeedControl: LivePlaybackSpeedControl get() = DefaultLivePlaybackSpeedControl.Builder().build()
    /**
     * Built from performanceTweaks, which itself comes from the shared components.
     */
    override val loadControl: BaseLoadControl by lazy { TweakableLoadControl(performanceTweaks) }
    override val looper: Looper by sharedComponents::looper
    override val mainSourceProvider: MediaSourceFactoryProvider by sharedComponents::mainSourceProvider
    override val performanceTweaks: PerformanceTweaks by sharedComponents::performanceTweaks
    override val renderersFactory: RenderersFactory by sharedComponents::renderersFactory
    override val serializer: SourceSerializer by sharedComponents::serializer
    override val serverAdsLoaderProvider: ServerAdsLoaderProvider by sharedComponents::serverAdsLoaderProvider
    override val serverAdsManagerProvider: ServerAdsManagerProvider by sharedComponents::serverAdsManagerProvider
    override val supportedFormats: SupportedFormats by sharedComponents::supportedFormats
    override val thumbnailProvider: ThumbnailPropertyProvider by sharedComponents::thumbnailProvider
    override val timeProvider: TimeProvider by sharedComponents::timeProvider
    override val trackExtractor: TrackInfoExtractor by lazy { DefaultTrackInfoExtractor() }
    override val trackSelector: TrackSelector by lazy { DefaultTrackSelector(context) }
    /**
     * The cast requires trackSelector to be a MappingTrackSelector. The default
     * DefaultTrackSelector is one, but an override returning another type throws
     * ClassCastException on first access.
     */
    override val tracksExtractor: TracksInfoExtractor by lazy { AdaptedTracksInfoExtractor(trackSelector as MappingTrackSelector, trackExtractor) }
}
