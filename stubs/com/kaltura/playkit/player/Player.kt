/*
 * Stand-in for Kaltura's player SDK (playkit), a player engine that no registry serves: the
 * player's tracks, playback details, resize modes, error types and buffer settings.
 */
package com.kaltura.playkit.player

enum class PKAspectRatioResizeMode { fit, fixedWidth, fixedHeight, fill, zoom }

enum class PKPlayerErrorType { SOURCE_ERROR, RENDERER_ERROR, UNEXPECTED }

open class BaseTrack(val uniqueId: String)

class AudioTrack(uniqueId: String, val label: String?, val language: String?, val codecName: String?) : BaseTrack(uniqueId)

/** A text track; the one with language "none" turns subtitles off. */
class TextTrack(uniqueId: String, val label: String?, val language: String?, val mimeType: String?) : BaseTrack(uniqueId)

class VideoTrack(uniqueId: String, val codecName: String?, val bitrate: Long, val width: Int, val height: Int) : BaseTrack(uniqueId)

class PKTracks(
    val videoTracks: List<VideoTrack>,
    val audioTracks: List<AudioTrack>,
    val textTracks: List<TextTrack>,
    val defaultAudioTrackIndex: Int
)

class PlaybackInfo(val videoBitrate: Long, val audioBitrate: Long, val videoThroughput: Long, val videoWidth: Long, val videoHeight: Long)

class LoadControlBuffers {
    /** The minimum and maximum buffer and the back buffer, in milliseconds. */
    val bufferMs = IntArray(3)

    fun setMinPlayerBufferMs(ms: Int) = apply { bufferMs[0] = ms }

    fun setMaxPlayerBufferMs(ms: Int) = apply { bufferMs[1] = ms }

    fun setBackBufferDurationMs(ms: Int) = apply { bufferMs[2] = ms }
}
