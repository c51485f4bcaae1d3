/*
 * Foreground service that shows the current playback session's notification. The companion object
 * acts as the session's ServiceFactory. The session registers itself there, and startService
 * launches the service only while one is set. onCreate reads that session to post its notification
 * through startForeground.
 */
package com.drabelix.player.base

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference

open class PlaybackSessionService : Service() {

  override fun onBind(intent: Intent?): IBinder? {
    return null
  }

  override fun onCreate() {
    super.onCreate()
    val session = Companion.session
    if (session != null) {
      session.createNotificationChannel()
      startForeground(session.notificationId, session.buildNotification())
    } else {
      logger.e("No PlaybackSession is initialized")
      stopForeground(true)
      stopSelf()
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    return START_STICKY
  }

  companion object : PlaybackSession.ServiceFactory {

    /**
     * Held weakly, so the companion does not keep a discarded session alive.
     */
    private var weakSession: WeakReference<PlaybackSession?>? = null

    override var session: PlaybackSession?
      get() = weakSession?.get()
      set(value) {
        weakSession = WeakReference(value)
      }

    override fun startService(context: Context) {
      if (session == null) return
      ContextCompat.startForegroundService(context, Intent(context, PlaybackSessionService::class.java))
    }

    override fun stopService(context: Context) {
      context.stopService(Intent(context, PlaybackSessionService::class.java))
    }
  }
}
