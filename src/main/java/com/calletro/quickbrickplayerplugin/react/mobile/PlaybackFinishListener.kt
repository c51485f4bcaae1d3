/*
 * Completion callback handed to plugins when an item ends: it stops playback, rewinds to the start
 * and reports the end to the view.
 */
package com.calletro.quickbrickplayerplugin.react.mobile

import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.quickbrickplayerplugin.IPlayer

class PlaybackFinishListener(private val player: IPlayer, private val view: QuickBrickDefaultPlayerView) :
    PlayerEventCompletionListener {

    override fun onFinish(muted: Boolean) {
        player.playWhenReady = false
        player.seekTo(0)
        view.onEnd()
    }
}
