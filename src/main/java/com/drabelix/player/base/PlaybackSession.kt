/*
 * Contract tying a PlayerBase to an Android notification: implementations build the notification,
 * which may be null, create its channel and release the session. ServiceFactory holds the current
 * session, which may be null, and starts or stops a service with a given Context.
 */
package com.drabelix.player.base

import android.app.Notification
import android.content.Context

interface PlaybackSession {
    val notificationId: Int
    val player: PlayerBase
    fun buildNotification(): Notification?
    fun createNotificationChannel()
    fun release()

    interface ServiceFactory {
        var session: PlaybackSession?

        fun startService(context: Context)
        fun stopService(context: Context)
    }

    companion object {
        const val ACTION_PAUSE = "com.drabelix.player.action.PAUSE"
        const val ACTION_PLAY = "com.drabelix.player.action.PLAY"
        const val ACTION_STOP = "com.drabelix.player.action.STOP"
        const val ACTION_CLOSE = "com.drabelix.player.action.CLOSE"
    }
}
