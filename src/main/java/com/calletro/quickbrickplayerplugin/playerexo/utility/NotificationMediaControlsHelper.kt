/*
 * Builds an ExoPlayer notification with media controls. Its title, text, artwork and tap action
 * come from an entry map supplied by IEntryProvider, and it is bound to a MediaSession token.
 * Artwork is loaded asynchronously with Glide and cached per manager for one image URL.
 * cancelNotification removes the notification through the same fixed id.
 */
package com.calletro.quickbrickplayerplugin.playerexo.utility

import androidx.core.app.NotificationManagerCompat
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.media.session.MediaSessionCompat
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.calletro.quickbrickplayerplugin.helper.EntryHelpers
import com.calletro.util.AppContext
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.calletro.quickbrickplayerplugin.R

object NotificationMediaControlsHelper {

    /**
     * The hash of the object's simple class name, shared by the builder and cancelNotification so
     * both target the same notification.
     */
    val notificationId = this::class.java.simpleName.hashCode()
    const val notificationChannel = "default_player"

    /**
     * Pairs the bitmap with its URL, so the cache only hits while the cover URL is unchanged.
     */
    class CachedArtwork(val imageUrl: String, val bitmap: Bitmap)

    /**
     * getEntry may return null, and each adapter method below then falls back to null or an empty
     * title.
     */
    interface IEntryProvider {
        @Suppress("UNCHECKED_CAST")
        fun getEntry(): Map<String, Any?>?
    }

    fun createNotificationManager(
        qbPlayer: IEntryProvider,
        context: Context,
        mediaSession: MediaSessionCompat,
        notificationListener: PlayerNotificationManager.NotificationListener
    ): PlayerNotificationManager {
        // Captured by the adapter, giving one cache slot per manager that each finished load
        // replaces.
        var cachedArtwork: CachedArtwork? = null
        return PlayerNotificationManager
            .Builder(
                context,
                notificationId,
                notificationChannel
            )
            .setNotificationListener(notificationListener)
            .setChannelNameResourceId(R.string.notifications_control_channel_title)
            .setChannelDescriptionResourceId(R.string.notifications_control_channel_description)
            .setMediaDescriptionAdapter(object : PlayerNotificationManager.MediaDescriptionAdapter {
                override fun getCurrentContentText(player: Player): String? {
                    // A missing summary falls back to the title. If summary is present but not a
                    // String, the result is null and the title is never tried: {"summary": 5,
                    // "title": "A"} gives null.
                    return (qbPlayer.getEntry()?.get("summary") ?: qbPlayer.getEntry()?.get("title")) as? String
                }

                override fun createCurrentContentIntent(player: Player): PendingIntent? {
                    // Request code 1 with FLAG_UPDATE_CURRENT, so each call updates the same
                    // PendingIntent.
                    return createLaunchIntent(context)
                }

                // The returned bitmap is shown immediately. A null return shows no icon until
                // callback.onBitmap delivers the loaded image.
                override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
                    qbPlayer.getEntry()?.let { entry ->
                        with(EntryHelpers) { entry.extractCoverImage() }?.let {imageUrl ->
                            cachedArtwork?.let {
                                if (it.imageUrl == imageUrl && it.bitmap != null) {
                                    // On a cache hit the bitmap is returned synchronously and no
                                    // Glide request is made.
                                    return cachedArtwork?.bitmap
                                }
                            }

                            // On a miss a load starts and null is returned below. The image
                            // arrives later through the callback.
                            Glide
                                .with(context)
                                .asBitmap()
                                .load(imageUrl)
                                .into(object: CustomTarget<Bitmap>() {
                                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                        // Caching before the callback lets the next call for the
                                        // same URL return the bitmap directly.
                                        cachedArtwork = CachedArtwork(imageUrl, resource)
                                        callback.onBitmap(resource)
                                    }

                                    override fun onLoadCleared(drawable: Drawable?) {
                                    }
                                })
                        }
                    }

                    // Reached when there is no entry, no cover URL, or a load has just been
                    // started.
                    return null
                }

                override fun getCurrentContentTitle(player: Player): String {
                    // Falls back to an empty string because the title must not be null.
                    return qbPlayer.getEntry()?.get("title") as? String ?: ""
                }
            })
            .build().apply {
                // Ties the notification's controls to the media session.
                setMediaSessionToken(mediaSession.sessionToken)
            }
    }

    fun createLaunchIntent(context: Context): PendingIntent {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // REORDER_TO_FRONT brings an existing activity instance forward instead of starting a new
        // one.
        intent?.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is added
        // there.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getActivity(
                context, 1, intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    fun cancelNotification() {
        // Uses the application context, since only the notification id is needed to cancel.
        NotificationManagerCompat.from(AppContext.get()).cancel(notificationId)
    }
}
