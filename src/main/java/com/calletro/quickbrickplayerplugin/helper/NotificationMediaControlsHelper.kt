/*
 * Builds the media-playback notification for an ExoPlayer and fills it from whatever entry map the
 * provider currently holds. buildNotificationManager creates the adapter, the channel and the
 * manager, then attaches the media session token. The adapter reads provider.entry afresh on each
 * callback, so the text and artwork follow entry changes. cancelNotification removes the
 * notification by the same id, so both paths must share notificationId.
 */
package com.calletro.quickbrickplayerplugin.helper

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v4.media.session.MediaSessionCompat

import androidx.core.app.NotificationManagerCompat

import com.calletro.quickbrickplayerplugin.R
import com.calletro.util.AppContext

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager

object NotificationMediaControlsHelper {
    const val notificationChannel = "default_player"
    /**
     * The id is the hash of the simple class name, so it stays the same across runs and matches
     * between building and cancelling.
     */
    private val notificationId = this.javaClass.simpleName.hashCode()

    interface IEntryProvider {
        val entry: Map<String,*>?
    }

    fun getNotificationId(): Int = notificationId

    fun buildNotificationManager(
        qbPlayer: IEntryProvider,
        context: Context,
        mediaSession: MediaSessionCompat,
        listener: PlayerNotificationManager.NotificationListener
    ): PlayerNotificationManager {

        val mediaDescriptionAdapter = MediaDescriptionAdapter(context, qbPlayer)
        val notificationManager = PlayerNotificationManager.createWithNotificationChannel(
            context,
            notificationChannel,
            R.string.notifications_control_channel_title,
            R.string.notifications_control_channel_description,
            notificationId,
            mediaDescriptionAdapter,
            listener
        )
        // set media session
        notificationManager.run {
            // Linking the session token lets system media controls act on this session.
            setMediaSessionToken(mediaSession.getSessionToken())
        }

        return notificationManager
    }

    internal class MediaDescriptionAdapter(private val context: Context, private val provider: IEntryProvider) : PlayerNotificationManager.MediaDescriptionAdapter {
        override fun getCurrentContentTitle(player: Player): String? {
            val entry = provider.entry
            val title = entry?.get("title")
            // A missing or non-String title gives an empty string, never null.
            return if(title  is String) title else ""
        }

        override fun getCurrentSubText(player: Player): CharSequence? = null

        override fun createCurrentContentIntent(player: Player): PendingIntent = createContentPendingIntent(context)

        override fun getCurrentContentText(player: Player): String? {
            val entry = provider.entry
            val summary = entry?.get("summary")
            // The title fallback applies only when summary is absent or null; a non-String summary
            // yields null rather than the title.
            return if(summary  != null) {
                summary as? String
            } else {
                provider.entry?.get("title") as? String
            }
        }

        /**
         * Returns null at once and delivers the bitmap later through the callback once Glide
         * finishes loading; with no entry or no cover URL, no icon is shown.
         */
        override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
            provider.entry?.let {
                it.let {
                    with(EntryHelpers) { it.extractCoverImage() }?.let { url ->
                        Glide.with(context)
                            .asBitmap()
                            .load(url)
                            .into(object : CustomTarget<Bitmap>() {
                                override fun onLoadCleared(placeholder: Drawable?) {
                                }
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    callback.onBitmap(resource)
                                }
                            })
                    }
                }
            }

            return null
        }
    }

    fun createContentPendingIntent(context: Context): PendingIntent {
        // FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 1 and replaces its extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The launch intent is null when the package has no launcher activity; REORDER_TO_FRONT
        // brings an existing activity forward instead of stacking a new one.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        }
        val requestCode = 1
        return PendingIntent.getActivity(context, requestCode, intent, flags)
    }

    fun cancelNotification() {
        // Uses the app-wide context, so callers need none.
        val manager = NotificationManagerCompat.from(AppContext.get())
        manager.cancel(getNotificationId())
    }
}
