/*
 * Stand-in for Kaltura's player SDK (playkit), a player engine that no registry serves: events and
 * their listeners, errors, the media entries that the player plays, and plug-in factories with
 * their configurations.
 */
package com.kaltura.playkit

import android.content.Context
import com.google.android.exoplayer2.C
import com.kaltura.playkit.player.AudioTrack
import com.kaltura.playkit.player.PKTracks
import com.kaltura.playkit.player.PlaybackInfo
import com.kaltura.playkit.player.TextTrack
import java.util.UUID

interface PKEvent {
    /** The event's type, which listeners registered for a type of event match. */
    fun eventType(): Any = javaClass

    /** A type of event that carries nothing beyond its type. */
    interface EventType

    fun interface Listener<E : PKEvent> {
        fun onEvent(event: E)
    }
}

class PKError @JvmOverloads constructor(
    val errorType: Enum<*>,
    val message: String?,
    val exception: Throwable?,
    val isFatal: Boolean = true
) {
    enum class ErrorCategory { LOAD, PLAY }

    val errorCategory get() = if (isFatal) ErrorCategory.LOAD else ErrorCategory.PLAY
}

open class PlayerEvent(private val type: Type? = null) : PKEvent {
    enum class Type : PKEvent.EventType { CAN_PLAY, ENDED, PLAYING, PLAY, PAUSE, SEEKED }

    override fun eventType(): Any = type ?: javaClass

    class Error(val error: PKError) : PlayerEvent()
    class StateChanged(val newState: PlayerState, val oldState: PlayerState) : PlayerEvent()
    class Seeking(val currentPosition: Long, val targetPosition: Long) : PlayerEvent()
    class PlaybackRateChanged(val rate: Float) : PlayerEvent()
    class TracksAvailable(val tracksInfo: PKTracks) : PlayerEvent()
    class AudioTrackChanged(val newTrack: AudioTrack) : PlayerEvent()
    class TextTrackChanged(val newTrack: TextTrack?) : PlayerEvent()
    class PlaybackInfoUpdated(val playbackInfo: PlaybackInfo) : PlayerEvent()

    companion object {
        @JvmField val error = Error::class.java
        @JvmField val stateChanged = StateChanged::class.java
        @JvmField val seeking = Seeking::class.java
        @JvmField val playbackRateChanged = PlaybackRateChanged::class.java
        @JvmField val tracksAvailable = TracksAvailable::class.java
        @JvmField val audioTrackChanged = AudioTrackChanged::class.java
        @JvmField val textTrackChanged = TextTrackChanged::class.java
        @JvmField val playbackInfoUpdated = PlaybackInfoUpdated::class.java
        @JvmField val canPlay = Type.CAN_PLAY
        @JvmField val ended = Type.ENDED
        @JvmField val playing = Type.PLAYING
        @JvmField val play = Type.PLAY
        @JvmField val pause = Type.PAUSE
        @JvmField val seeked = Type.SEEKED
    }
}

enum class PlayerState { IDLE, LOADING, READY, BUFFERING }

enum class PKMediaFormat(val mimeType: String) {
    dash("application/dash+xml"), hls("application/x-mpegURL"), mp4("video/mp4");

    /**
     * Knows three formats only, so a URL ending in .mp3, which the real SDK maps to a format of
     * its own, gives null here.
     */
    companion object {
        /** The format that the URL's extension names; null when it names none of them. */
        @JvmStatic
        fun valueOfUrl(url: String?): PKMediaFormat? = when (url?.substringBefore('?')?.substringAfterLast('.')?.lowercase()) {
            "mpd" -> dash
            "m3u8" -> hls
            "mp4" -> mp4
            else -> null
        }
    }
}

class PKDrmParams(val licenseUri: String, val scheme: Scheme) {
    enum class Scheme(val uuid: UUID) { WidevineCENC(C.WIDEVINE_UUID), PlayReadyCENC(C.PLAYREADY_UUID) }
}

class PKMediaSource {
    var id: String? = null
    var url: String? = null
    var mediaFormat: PKMediaFormat? = null
    var drmData: List<PKDrmParams>? = null
}

class PKMediaEntry {
    enum class MediaEntryType { Vod, Live }

    var id: String? = null
    var mediaType: MediaEntryType = MediaEntryType.Vod
    var sources: List<PKMediaSource>? = null
}

class PKRequestConfig(val crossProtocolRedirectEnabled: Boolean)

interface PKPlugin {
    interface Factory {
        val name: String
    }
}

class PKPluginConfigs : Iterable<Map.Entry<String, Any>> {
    private val configs = LinkedHashMap<String, Any>()

    fun setPluginConfig(pluginName: String, config: Any) {
        configs[pluginName] = config
    }

    fun getPluginConfig(pluginName: String): Any? = configs[pluginName]

    override fun iterator() = configs.entries.iterator()
}

object PlayKitManager {
    private val factories = LinkedHashMap<String, PKPlugin.Factory>()

    @JvmStatic
    fun registerPlugins(context: Context, vararg pluginFactories: PKPlugin.Factory) {
        // Keeps each factory under its name, a later one replacing an earlier one, and ignores the
        // context. The real manager also warms up each newly registered factory.
        pluginFactories.forEach { factories[it.name] = it }
    }
}
