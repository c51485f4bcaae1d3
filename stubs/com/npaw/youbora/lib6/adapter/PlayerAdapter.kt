/*
 * Stand-in for the Youbora lib6 SDK (NPAW), an analytics service that no registry serves: a
 * player adapter keeps the view's state (started, paused, seeking, buffering) and hands the
 * requests that the fire* calls make to its plugin.
 */
package com.npaw.youbora.lib6.adapter

import com.npaw.youbora.lib6.plugin.Plugin

open class PlayerAdapter<T>(val player: T) {
    var plugin: Plugin? = null
    private var isStarted = false
    private var isPaused = false
    private var isSeeking = false
    private var isBuffering = false

    open fun getPlayerVersion(): String? = null
    open fun getBitrate(): Long? = null
    open fun getVersion(): String? = null
    open fun getPlayerName(): String? = null
    open fun getTitle(): String? = null
    open fun getResource(): String? = null
    open fun getPlayhead(): Double? = null
    open fun getDuration(): Double? = null
    open fun getRendition(): String? = null

    open fun dispose() {}

    private fun send(service: String, vararg params: Pair<String, Any?>) =
        plugin?.send(service, mapOf("playhead" to getPlayhead(), *params))

    /**
     * In this stub the first call also starts the view with /start, while Youbora lib6's adapter
     * starts a view with fireStart and its fireResume only resumes a paused one.
     */
    fun fireResume() {
        if (!isStarted) {
            isStarted = true
            send("/start", "title" to getTitle(), "resource" to getResource(), "duration" to getDuration(), "player" to getPlayerName())
        } else if (isPaused) {
            isPaused = false
            send("/resume")
        }
    }

    fun firePause() {
        if (isStarted && !isPaused) {
            isPaused = true
            send("/pause")
        }
    }

    fun fireSeekBegin() {
        if (isStarted && !isSeeking) isSeeking = true
    }

    fun fireSeekEnd() {
        if (isSeeking) {
            isSeeking = false
            send("/seek")
        }
    }

    fun fireBufferBegin() {
        if (isStarted && !isBuffering) isBuffering = true
    }

    fun fireBufferEnd() {
        if (isBuffering) {
            isBuffering = false
            send("/bufferUnderrun")
        }
    }

    fun fireError(message: String? = null) {
        send("/error", "msg" to message)
    }

    fun fireStop() {
        if (isStarted) {
            send("/stop")
            isStarted = false
            isPaused = false
            isSeeking = false
            isBuffering = false
        }
    }
}
