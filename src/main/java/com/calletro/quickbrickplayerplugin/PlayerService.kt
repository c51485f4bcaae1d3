/*
 * Keeps the player held by the shared PlayerHolder alive as a foreground lifecycle service. On
 * creation it builds a low-importance notification and goes foreground, then reads the current
 * player state as PlayerExo and stops itself if there is none. Otherwise it attaches the holder,
 * observes the player state with itself as both lifecycle owner and observer, and enables
 * now-playing. It stops itself when the observed player becomes null, and on destroy it detaches
 * the holder only if a player was found, pairing with the earlier attach.
 */
package com.calletro.quickbrickplayerplugin

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.IBinder
import androidx.lifecycle.LifecycleService
import com.calletro.quickbrickplayerplugin.helper.NotificationMediaControlsHelper
import com.calletro.util.APLogger
import com.player.shared.PlayerHolder
import com.player.shared.R
import d.g.h.h_2
import d.m.p_2
import g.f.a.b.i2.u

class PlayerService : LifecycleService(), p_2<IPlayer> {

    class LocalBinder(service: PlayerService) : Binder()

    private lateinit var sharedPlayer: PlayerHolder

    private lateinit var binder: LocalBinder

    private var playerState: PlayerExo? = null

    fun createNotification(): Notification {
        // This registers DEFAULT_CHANNEL_ID with the title and description resources and
        // IMPORTANCE_LOW before the builder references that channel.
        u.a(
                this,
                DEFAULT_CHANNEL_ID,
                R.string.notifications_control_channel_title,
                R.string.notifications_control_channel_description,
                NotificationManager.IMPORTANCE_LOW
        )

        val builder = h_2.e_2(
                this,
                DEFAULT_CHANNEL_ID
        ).apply {
            f(R.drawable.exo_notification_small_icon)
            d(getString(R.string.notifications_control_channel_title))
            a(null as Uri?)
            f(true)
        }

        return builder.a()
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)

        return binder
    }

    override fun onCreate() {
        super.onCreate()

        binder = LocalBinder(this)

        // Foreground starts before the player check, so even the stopSelf path below has already
        // called startForeground.
        startForeground(NotificationMediaControlsHelper.getNotificationId(), createNotification())

        sharedPlayer = PlayerHolder.getInstance()
        // The cast throws ClassCastException if the holder contains a different IPlayer
        // implementation.
        playerState = sharedPlayer.playerState.a() as PlayerExo?

        if (playerState == null) {
            APLogger.error("LifecycleService", "No player in PlayerViewModel state")
            stopSelf()
            return
        }

        sharedPlayer.attach()
        // The service is passed twice, as lifecycle owner and as observer, so updates stop with
        // the service's lifecycle and arrive in a(player).
        sharedPlayer.playerState.a(this, this)
        playerState?.enableNowPlaying(true)

        APLogger.info("LifecycleService", "Service was created")
    }

    override fun onDestroy() {
        super.onDestroy()

        // Detach runs only when onCreate reached attach, that is, when a player was present.
        if(playerState != null) {
            sharedPlayer.detach()
        }

        APLogger.info("LifecycleService", "Service was stopped")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // START_STICKY asks Android to recreate the service after the system kills it, with a null
        // intent.
        return START_STICKY
    }

    override fun a(player: IPlayer?) {
        if(player == null) {
            stopSelf()
        }
    }

    companion object {
        private const val DEFAULT_CHANNEL_ID = "default_player"
    }

}
