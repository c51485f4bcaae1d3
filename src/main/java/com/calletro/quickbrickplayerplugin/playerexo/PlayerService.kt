/*
 * Foreground service that keeps the shared PlayerExo running during background playback. onCreate
 * must enter the foreground first, then takes the player from the PlayerHolder singleton, and
 * stops itself if either step fails. After that it observes the holder's LiveData and hooks the
 * player's notification callbacks to move in and out of the foreground. The service stops when the
 * LiveData turns null, or on task removal when the player allows it, and onDestroy releases the
 * holder. Clients bind through LocalBinder to get the service instance directly.
 */
package com.calletro.quickbrickplayerplugin.playerexo

import android.app.Notification
import android.app.ServiceStartNotAllowedException
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.Observer
import com.calletro.quickbrickplayerplugin.api.IPlayer
import com.calletro.quickbrickplayerplugin.playerexo.utility.NotificationMediaControlsHelper
import com.calletro.util.APLogger
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.NotificationUtil
import com.calletro.quickbrickplayerplugin.R
import playerholder.PlayerHolder

class PlayerService : LifecycleService(), Observer<IPlayer?> {
    companion object {
        const val PLAYBACK_CHANNEL_ID = "default_player"
        const val TAG = "LifecycleService"
    }

    /**
     * Carries the service object itself, for clients in the same process that cast the IBinder and
     * read service.
     */
    class LocalBinder(val service: PlayerService) : Binder()

    private lateinit var binder: LocalBinder
    private lateinit var sharedPlayer: PlayerHolder
    private var player: PlayerExo? = null

    /**
     * Creates a low-importance channel and a silent notification, which the first startForeground
     * in onCreate shows until the player posts its own.
     */
    private fun createNotification(): Notification {
        val titleResId = R.string.notifications_control_channel_title

        NotificationUtil.createNotificationChannel(
            this,
            PLAYBACK_CHANNEL_ID,
            titleResId,
            R.string.notifications_control_channel_description,
            NotificationManagerCompat.IMPORTANCE_LOW
        )


        return NotificationCompat.Builder(this, PLAYBACK_CHANNEL_ID)
            .setSmallIcon(R.drawable.exo_notification_small_icon)
            .setContentTitle(getString(titleResId))
            .setSound(null)
            .setSilent(true)
            .build()
    }

    /**
     * Returns false instead of throwing when Android 12+ refuses a foreground start; the exception
     * class exists only from API 31, hence the version branch. On older versions any failure still
     * throws.
     */
    private fun startForegroundSafely(notificationId: Int, notification: Notification): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startForeground(notificationId, notification)
            } catch (e: ServiceStartNotAllowedException) {
                // Expected when the app is in the background
                return false
            }
        } else {
            startForeground(notificationId, notification)
        }
        return true
    }

    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return this.binder
    }

    override fun onCreate() {
        super.onCreate()

        // Set before the foreground check, so onBind has a binder even when onCreate stops early.
        this.binder = LocalBinder(this)

        // On failure the service stops and sharedPlayer stays unassigned.
        if (!startForegroundSafely(
                NotificationMediaControlsHelper.notificationId,
                createNotification()
            )
        ) {
            // Failed to start foreground service
            APLogger.error(TAG, "Failed to start foreground service")

            stopSelf()
            return
        }

        sharedPlayer = PlayerHolder.getInstance()

        // The holder's value must be a PlayerExo or null; null stops the service below.
        player = sharedPlayer.playerLiveData.value as PlayerExo?

        if (player == null) {
            APLogger.error(TAG, "No player in PlayerViewModel state")

            stopSelf()
            return
        }

        sharedPlayer.init()

        // Observe the player state so the service stops when the player goes away
        sharedPlayer.playerLiveData.observe(this, this)

        // Keep the service in the foreground while the playback notification is ongoing
        player?.setNotificationListener(object : PlayerNotificationManager.NotificationListener {
            override fun onNotificationPosted(
                notificationId: Int,
                notification: Notification,
                ongoing: Boolean
            ) {
                // While notifications are ongoing, the service re-enters the foreground with the
                // player's own notification id.
                if (ongoing) {
                    if (!startForegroundSafely(notificationId, notification)) {
                        // Failed to start foreground service
                        APLogger.error(TAG, "Failed to start foreground service")

                        stopSelf()
                        return
                    }
                } else {
                    // Playback is paused or ended, leave the foreground state but keep the notification
                    stopForeground(false)
                }
            }

            // Only defers to the interface default; a cancelled notification does not stop the
            // service.
            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                super.onNotificationCancelled(
                    notificationId,
                    dismissedByUser
                )
            }
        })

        player?.enableNowPlaying(true)

        APLogger.info(TAG, "Service was created")
    }

    override fun onDestroy() {
        super.onDestroy()

        // player is non-null only when onCreate got past both early returns, which also means
        // sharedPlayer was assigned, so this check guards the lateinit access.
        if (player != null) {
            // Drop the listener so the shared player no longer calls into this service
            player?.setNotificationListener(object : PlayerNotificationManager.NotificationListener {})
            sharedPlayer.release()
        }

        APLogger.info(TAG, "Service was stopped")
    }

    /**
     * Stops only when the player allows it and the task's root intent had the MAIN action; a null
     * intent or action keeps playback running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val aPlayer = player ?: return
        if (!aPlayer.shouldStopOnTaskRemoval()) return

        rootIntent?.action?.let { action ->
            if (Intent.ACTION_MAIN == action) {
                APLogger.info(
                    TAG,
                    "Stopping background playback since app task was removed"
                )

                // Stop the service
                stopSelf()
            }
            return@onTaskRemoved
        }
    }

    /**
     * The parameter is the new LiveData value and shadows the player field.
     */
    override fun onChanged(player: IPlayer?) {
        // If player becomes null stop the service
        if (player == null) stopSelf()
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; onCreate then runs
     * again and stops if the holder has no player.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        return START_STICKY
    }
}
