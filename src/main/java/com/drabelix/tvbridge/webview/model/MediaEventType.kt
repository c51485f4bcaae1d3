package com.drabelix.tvbridge.webview.model

/**
 * Values are the literal event names the web side listens for, so they must match exactly,
 * including case.
 */
object MediaEventType {
    // in simulated media element we will maintain same type of event/error/status messages that exists in HTML 5.1 media element
    const val TIME_UPDATE = "timeupdate"
    const val SEEKING = "seeking"
    const val SEEKED = "seeked"
    const val ERROR = "error"
    const val WAITING = "waiting"
    const val PLAYING = "playing"
    const val ENDED = "ended"
    const val PLAY = "play"
    const val PAUSE = "pause"
    const val KEY_DOWN = "keydown"
    const val KEY_PRESS = "keypress"
    const val KEY_UP = "keyup"
    /**
     * Not one of the standard media element events; used for track list changes.
     */
    const val TRACKS_CHANGED = "tracksChanged"
}
