/*
 * Player plug-ins expose their view, source, entry and controls through these members to the
 * plug-ins that depend on them.
 */
package com.calletro.player_protocol.api

import android.view.View

/**
 * What a player hands to the plug-ins that depend on it: its view, source, entry and controls.
 */
interface QBPlayerProtocol {
    var senderView: View
    var senderMediaSource: Any
    var senderAdsUrl: String
    var entry: Map<String, Any>
    var pluginPlayerContainer: Any?
    var playerObject: Any

    fun playbackDuration(): Long

    fun playbackPosition(): Long

    fun pluggablePlayerPause()

    fun pluggablePlayerResume()

    /**
     * These defaults forward to playbackPosition and playbackDuration, so an implementer supplies
     * only those two.
     */
    fun currentPlaybackTIme(): Long = playbackPosition()

    fun duration(): Long = playbackDuration()
}
