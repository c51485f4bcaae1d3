/*
 * Stand-in for Kaltura's player SDK (tvplayer), a player engine that no registry serves. Its
 * player hands playback on to ExoPlayer 2.19.1 and posts the SDK's events to the listeners that
 * are registered by owner; its plug-in configurations are kept. The OVP and OTT players are
 * started with their partner and server; their providers stand in for Kaltura's backends and ask
 * the partner's server for an entry's HLS playlist at <server>/entryId/<id>/playlist.m3u8 (OVP) or
 * <server>/assetId/<id>/playlist.m3u8 (OTT), with the KS as the ks parameter.
 */
package com.kaltura.tvplayer

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoSize
import com.kaltura.playkit.PKError
import com.kaltura.playkit.PKEvent
import com.kaltura.playkit.PKMediaEntry
import com.kaltura.playkit.PKMediaFormat
import com.kaltura.playkit.PKMediaSource
import com.kaltura.playkit.PKPluginConfigs
import com.kaltura.playkit.PKRequestConfig
import com.kaltura.playkit.PlayerEvent
import com.kaltura.playkit.PlayerState
import com.kaltura.playkit.player.AudioTrack
import com.kaltura.playkit.player.LoadControlBuffers
import com.kaltura.playkit.player.PKAspectRatioResizeMode
import com.kaltura.playkit.player.PKPlayerErrorType
import com.kaltura.playkit.player.PKTracks
import com.kaltura.playkit.player.PlaybackInfo
import com.kaltura.playkit.player.TextTrack
import com.kaltura.playkit.player.VideoTrack
import com.kaltura.playkit.plugins.ads.AdController
import com.kaltura.playkit.providers.ott.OTTMediaAsset
import com.kaltura.playkit.providers.ovp.OVPMediaAsset
import com.kaltura.tvplayer.config.MediaEntryCacheConfig

open class KalturaPlayer @JvmOverloads constructor(
    private val context: Context? = null,
    private val options: PlayerInitOptions? = null
) {
    enum class Type { ovp, ott, basic }

    private class Registration(val groupId: Any, val type: Any, val listener: PKEvent.Listener<PKEvent>)

    private val registrations = mutableListOf<Registration>()
    val pluginConfigs = options?.pluginConfigs ?: PKPluginConfigs()
    var isAutoPlay = options?.autoPlay ?: true
    val adController = AdController()
    lateinit var playerView: View
        private set
    private var exo: ExoPlayer? = null
    private var state = PlayerState.IDLE
    private var tracks: PKTracks? = null
    private var startPositionSec = 0L

    @Suppress("UNCHECKED_CAST")
    fun <E : PKEvent> addListener(groupId: Any, type: Class<E>, listener: PKEvent.Listener<E>) {
        registrations.add(Registration(groupId, type, listener as PKEvent.Listener<PKEvent>))
    }

    fun addListener(groupId: Any, type: PKEvent.EventType, listener: PKEvent.Listener<PKEvent>) {
        registrations.add(Registration(groupId, type, listener))
    }

    fun removeListeners(groupId: Any) {
        registrations.removeAll { it.groupId == groupId }
    }

    fun post(event: PKEvent) {
        registrations.filter { it.type == event.eventType() || (it.type as? Class<*>)?.isInstance(event) == true }
            .forEach { it.listener.onEvent(event) }
    }

    /**
     * This only stores the config in pluginConfigs, since no plugin is loaded here; the Kaltura
     * SDK also passes the new config on to the running plugin.
     */
    fun updatePluginConfig(pluginName: String, config: Any) {
        pluginConfigs.setPluginConfig(pluginName, config)
    }

    fun setPlayerView(width: Int, height: Int) {
        playerView = PlayerView(context!!).apply {
            useController = false
            // No controller of its own: the app's views lay out their own controls under ExoPlayer's ids.
            findViewById<View>(com.google.android.exoplayer2.ui.R.id.exo_controller)?.let { removeView(it) }
            layoutParams = RelativeLayout.LayoutParams(width, height)
            options?.resizeMode?.let { resizeMode = it.toExoMode() }
        }
    }

    private fun PKAspectRatioResizeMode.toExoMode() = when (this) {
        PKAspectRatioResizeMode.fit -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        PKAspectRatioResizeMode.fixedWidth -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH
        PKAspectRatioResizeMode.fixedHeight -> AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
        PKAspectRatioResizeMode.fill -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        PKAspectRatioResizeMode.zoom -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
    }

    fun updateSurfaceAspectRatioResizeMode(mode: PKAspectRatioResizeMode) {
        (playerView as? PlayerView)?.resizeMode = mode.toExoMode()
    }

    val isLive get() = exo?.isCurrentMediaItemLive == true
    val isPlaying get() = exo?.isPlaying == true
    val currentPosition get() = exo?.currentPosition ?: 0L
    val bufferedPosition get() = exo?.bufferedPosition ?: 0L
    val duration get() = exo?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L

    var volume: Float
        get() = exo?.volume ?: 1f
        set(value) {
            exo?.volume = value
        }

    var playbackRate: Float
        get() = exo?.playbackParameters?.speed ?: 1f
        set(value) {
            exo?.playbackParameters = PlaybackParameters(value)
            post(PlayerEvent.PlaybackRateChanged(value))
        }

    /** Where the next media that is set starts, in seconds. */
    fun setStartPosition(seconds: Long) {
        startPositionSec = seconds
    }

    /** Plays the entry's first source, with its DRM licence server when it has one. */
    fun setMedia(entry: PKMediaEntry) {
        // This takes the first source that has a URL. The Kaltura SDK picks among the sources by
        // preferred format and DRM support, but preferredMediaFormat is stored in the options and
        // never read here.
        val source = entry.sources?.firstOrNull()?.takeIf { !it.url.isNullOrEmpty() }
            ?: return post(PlayerEvent.Error(PKError(PKPlayerErrorType.SOURCE_ERROR, "No playable source in entry ${entry.id}", null)))
        val player = exo ?: ExoPlayer.Builder(context!!).build().also {
            exo = it
            it.addListener(listener)
            (playerView as? PlayerView)?.player = it
        }
        val item = MediaItem.Builder().setUri(source.url).setMimeType((source.mediaFormat ?: PKMediaFormat.valueOfUrl(source.url))?.mimeType)
        source.drmData?.firstOrNull()?.let { drm ->
            item.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(drm.scheme.uuid).setLicenseUri(drm.licenseUri).build())
        }
        tracks = null
        player.setMediaItem(item.build(), startPositionSec * 1000)
        startPositionSec = 0
        player.prepare()
        player.playWhenReady = isAutoPlay
    }

    fun loadMedia(mediaOptions: OVPMediaOptions, listener: OnEntryLoadListener) =
        load(mediaOptions, KalturaOvpPlayer.partner, "entryId", mediaOptions.asset.entryId, mediaOptions.asset.ks, listener)

    fun loadMedia(mediaOptions: OTTMediaOptions, listener: OnEntryLoadListener) =
        load(mediaOptions, KalturaOttPlayer.partner, "assetId", mediaOptions.asset.assetId, mediaOptions.asset.ks, listener)

    /**
     * The listener is called at once, on the calling thread, after setMedia has run. The Kaltura
     * SDK's providers call it only after their network request returns.
     */
    private fun load(mediaOptions: MediaOptions, partner: KalturaPartner?, key: String, id: String?, ks: String?, listener: OnEntryLoadListener) {
        if (partner == null || id.isNullOrEmpty()) {
            return listener.onEntryLoadComplete(mediaOptions, null, ErrorElement("No partner server or id to load $id from"))
        }
        val url = Uri.parse(partner.serverUrl).buildUpon().appendEncodedPath("$key/$id/playlist.m3u8")
            .apply { ks?.let { appendQueryParameter("ks", it) } }.build().toString()
        val entry = PKMediaEntry().apply {
            this.id = id
            sources = listOf(PKMediaSource().apply { this.id = id; this.url = url; mediaFormat = PKMediaFormat.hls })
        }
        setStartPosition(mediaOptions.startPosition)
        setMedia(entry)
        listener.onEntryLoadComplete(mediaOptions, entry, null)
    }

    fun play() {
        exo?.play()
    }

    fun pause() {
        exo?.pause()
    }

    fun seekTo(position: Long) {
        val player = exo ?: return
        post(PlayerEvent.Seeking(player.currentPosition, position))
        player.seekTo(position)
    }

    fun stop() {
        exo?.stop()
    }

    fun destroy() {
        exo?.release()
        exo = null
    }

    fun onApplicationPaused() = pause()

    fun onApplicationResumed() {
        if (isAutoPlay && exo?.playWhenReady == true) play()
    }

    /** Selects the track with this id; the text track "Text:none" turns subtitles off. */
    fun changeTrack(uniqueId: String) {
        val player = exo ?: return
        val trackIds = uniqueId.split(":")
        val builder = player.trackSelectionParameters.buildUpon()
        if (uniqueId == NO_TEXT) {
            player.trackSelectionParameters = builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build()
            return post(PlayerEvent.TextTrackChanged(tracks?.textTracks?.first()))
        }
        val group = player.currentTracks.groups.getOrNull(trackIds.getOrNull(1)?.toIntOrNull() ?: -1) ?: return
        val index = trackIds.getOrNull(2)?.toIntOrNull()?.takeIf { it in 0 until group.length } ?: return
        player.trackSelectionParameters = builder.setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index))
            .setTrackTypeDisabled(group.type, false).build()
        tracks?.audioTracks?.firstOrNull { it.uniqueId == uniqueId }?.let { post(PlayerEvent.AudioTrackChanged(it)) }
        tracks?.textTracks?.firstOrNull { it.uniqueId == uniqueId }?.let { post(PlayerEvent.TextTrackChanged(it)) }
    }

    private fun tracksOf(exoTracks: Tracks): PKTracks {
        val audio = mutableListOf<AudioTrack>()
        val text = mutableListOf(TextTrack(NO_TEXT, null, "none", null))
        val video = mutableListOf<VideoTrack>()
        var selectedAudio = 0
        exoTracks.groups.forEachIndexed { groupIndex, group ->
            for (i in 0 until group.length) {
                val format = group.getTrackFormat(i)
                when (group.type) {
                    C.TRACK_TYPE_AUDIO -> {
                        if (group.isTrackSelected(i)) selectedAudio = audio.size
                        audio += AudioTrack("Audio:$groupIndex:$i", format.label, format.language, format.codecs)
                    }
                    C.TRACK_TYPE_TEXT -> text += TextTrack("Text:$groupIndex:$i", format.label, format.language, format.sampleMimeType)
                    C.TRACK_TYPE_VIDEO -> video += VideoTrack("Video:$groupIndex:$i", format.codecs, format.bitrate.toLong(), format.width, format.height)
                }
            }
        }
        return PKTracks(video, audio, text, selectedAudio)
    }

    private fun changeState(newState: PlayerState) {
        val oldState = state
        state = newState
        post(PlayerEvent.StateChanged(newState, oldState))
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> changeState(PlayerState.BUFFERING)
                Player.STATE_READY -> {
                    val first = state != PlayerState.READY && tracks == null
                    changeState(PlayerState.READY)
                    if (first) {
                        tracks = tracksOf(exo!!.currentTracks)
                        post(PlayerEvent.TracksAvailable(tracks!!))
                        post(PlayerEvent(PlayerEvent.Type.CAN_PLAY))
                    }
                }
                Player.STATE_ENDED -> post(PlayerEvent(PlayerEvent.Type.ENDED))
                else -> changeState(PlayerState.IDLE)
            }
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            post(PlayerEvent(if (playWhenReady) PlayerEvent.Type.PLAY else PlayerEvent.Type.PAUSE))
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) post(PlayerEvent(PlayerEvent.Type.PLAYING))
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            if (reason == Player.DISCONTINUITY_REASON_SEEK) post(PlayerEvent(PlayerEvent.Type.SEEKED))
        }

        override fun onPlayerError(error: PlaybackException) {
            post(PlayerEvent.Error(PKError(PKPlayerErrorType.SOURCE_ERROR, error.message, error)))
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            val format = exo?.videoFormat ?: return
            post(PlayerEvent.PlaybackInfoUpdated(PlaybackInfo(format.bitrate.toLong(), 0, 0, videoSize.width.toLong(), videoSize.height.toLong())))
        }
    }

    companion object {
        const val NO_TEXT = "Text:none"
    }
}

/** A partner's account on a Kaltura server, as the OVP or OTT player was started with it. */
class KalturaPartner(val partnerId: Int, val serverUrl: String)

class ErrorElement(val message: String)

fun interface OnEntryLoadListener {
    fun onEntryLoadComplete(mediaOptions: MediaOptions, entry: PKMediaEntry?, loadError: ErrorElement?)
}

open class MediaOptions {
    var startPosition = 0L
}

class OVPMediaOptions(val asset: OVPMediaAsset) : MediaOptions()

class OTTMediaOptions(val asset: OTTMediaAsset) : MediaOptions()

/**
 * requestConfig, loadControlBuffers, preferredMediaFormat and handleAudioFocus are only stored
 * here and read nowhere in this stub, while the Kaltura SDK applies them to its player.
 */
class PlayerInitOptions(val partnerId: Int) {
    var autoPlay = true
        private set
    var ks: String? = null
    var requestConfig: PKRequestConfig? = null
        private set
    var mediaEntryCacheConfig: MediaEntryCacheConfig? = null
    var pluginConfigs: PKPluginConfigs? = null
        private set
    var resizeMode: PKAspectRatioResizeMode? = null
        private set
    var preferredMediaFormat: PKMediaFormat? = null
        private set
    var loadControlBuffers: LoadControlBuffers? = null
        private set
    var handleAudioFocus = true
    var singlePlayerEngine = true
        private set

    fun setAutoPlay(autoPlay: Boolean) = apply { this.autoPlay = autoPlay }
    fun setPKRequestConfig(config: PKRequestConfig) = apply { requestConfig = config }
    fun setPluginConfigs(configs: PKPluginConfigs) = apply { pluginConfigs = configs }
    fun setAspectRatioResizeMode(mode: PKAspectRatioResizeMode) = apply { resizeMode = mode }
    fun setPreferredMediaFormat(format: PKMediaFormat) = apply { preferredMediaFormat = format }
    fun setLoadControlBuffers(buffers: LoadControlBuffers) = apply { loadControlBuffers = buffers }
    fun forceSinglePlayerEngine(force: Boolean) = apply { singlePlayerEngine = force }
}

/** The start of a player kind that serves a partner: the partner and server that it was started with. */
open class PartnerPlayerStart {
    var partner: KalturaPartner? = null

    /**
     * This only records the partner and server; the Kaltura SDK also fetches the partner's
     * configuration from that server.
     */
    fun initialize(context: Context, partnerId: Int, serverUrl: String) {
        partner = KalturaPartner(partnerId, serverUrl)
    }
}

open class KalturaOvpPlayer(context: Context?, options: PlayerInitOptions?) : KalturaPlayer(context, options) {
    companion object : PartnerPlayerStart() {
        @JvmStatic
        fun create(context: Context, options: PlayerInitOptions) = KalturaOvpPlayer(context, options)
    }
}

open class KalturaOttPlayer(context: Context?, options: PlayerInitOptions?) : KalturaPlayer(context, options) {
    companion object : PartnerPlayerStart() {
        @JvmStatic
        fun create(context: Context, options: PlayerInitOptions) = KalturaOttPlayer(context, options)
    }
}

open class KalturaBasicPlayer(context: Context?, options: PlayerInitOptions?) : KalturaPlayer(context, options) {
    companion object {
        @JvmStatic
        fun create(context: Context, options: PlayerInitOptions) = KalturaBasicPlayer(context, options)
    }
}
