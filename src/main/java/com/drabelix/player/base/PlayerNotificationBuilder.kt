package com.drabelix.player.base

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.drabelix.player.base.impl.DefaultImageScorer
import com.drabelix.player.base.impl.ImageScaleType
import java.net.URI
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Notification builder taking a [PlayerBase] as an input and filling a [NotificationCompat.Builder]
 * to show a playback notification. Its various `build*` methods are passed a
 * [NotificationCompat.Builder] object they must use, along with other corresponding parameters.
 *
 * The builder is responsible for:
 * - Choosing the notification controls included in the notification and its compact
 *   visualization
 * - Supplying the information to show in the notification (playback controls, media metadata such
 *   as title and poster image)
 * - Deciding whether the notification can and must be shown
 * - Describing the notification channel used
 *
 * The default implementation supports play, pause, stop and close buttons.
 *
 * @see createNotificationChannel
 * @see buildStyle
 * @see mustShowNotification
 */
open class PlayerNotificationBuilder(
    val context: Context
) {
    /**
     * A single scorer is shared for the builder's lifetime. Subclasses swap it through
     * imageScorerProperty, not this field.
     */
    private val imageScorer = DefaultImageScorer(ImageScaleType.FIT)

    /** Intent started when the notification is tapped; see [withContentIntent] */
    var contentIntent: PendingIntent? = null

    /**
     * Should the notification be displayed? By default, uses the following rule:
     *
     * `return player.state.source != null && (player.state.playing || player.state.waiting)`
     */
    open fun mustShowNotification(player: PlayerBase): Boolean {
        // Waiting counts as well as playing, so the notification stays up during seeks and
        // buffering instead of flickering off.
        return player.state.source != null && (player.state.playing || player.state.waiting)
    }

    /**
     * Basic restriction on whether we can even show a notification at all.
     *
     * By default, uses the following rule:
     *
     * `return player.state.source != null && player.state.readyState >= ReadyState.HAVE_METADATA`
     *
     * After this restriction, [mustShowNotification] may also decide to hide the notification.
     */
    open fun canShowNotification(player: PlayerBase): Boolean {
        // takeIf turns the readyState condition into null, so the result is true only when a
        // source exists and metadata is available.
        return player.state.source?.takeIf {
            player.state.readyState >= ReadyState.HAVE_METADATA
        } != null
    }

    /**
     * Which notification ID should we use to represent this notification? Defaults to
     * [DEFAULT_NOTIFICATION_ID].
     */
    var notificationId = DEFAULT_NOTIFICATION_ID

    /**
     * Which notification channel ID should we use for this notification? Defaults to
     * [DEFAULT_CHANNEL_ID].
     */
    var channelId: String = DEFAULT_CHANNEL_ID

    /** Human-friendly name for this notification */
    var channelName: CharSequence? = context.getString(R.string.player24i_background_channel_name)

    /** Width to extract from large poster image */
    var posterWidth = context.resources.getDimensionPixelSize(R.dimen.player24i_notification_large_width)

    /** Height to extract from large poster image */
    var posterHeight = context.resources.getDimensionPixelSize(R.dimen.player24i_notification_large_height)

    /**
     * Image scorer used to choose the poster image. Subclasses may override it to customize the
     * scoring.
     */
    protected open val imageScorerProperty: DefaultImageScorer get() = imageScorer

    /**
     * Which resource should we use to show in the notification as a small icon? Default:
     * `R.drawable.player24i_notification_icon`.
     */
    var notificationIcon = R.drawable.player24i_notification_icon

    /**
     * Which resource should we use to denote the option to start/resume playback
     */
    var playIconId: Int = R.drawable.player24i_notification_play

    /**
     * Description text for the play action
     */
    var playText: CharSequence? = context.getString(R.string.player24i_notification_play)

    /**
     * Show the play button in the compact notification?
     */
    var playInCompact: Boolean = true

    /**
     * Which resource should we use to denote the option to pause playback
     */
    var pauseIconId: Int = R.drawable.player24i_notification_pause

    /**
     * Description text for the pause action
     */
    var pauseText: CharSequence? = context.getString(R.string.player24i_notification_pause)

    /**
     * Show the pause button in the compact notification?
     */
    var pauseInCompact: Boolean = true

    /**
     * Which resource should we use to denote the option to stop playback
     */
    var stopIconId = R.drawable.player24i_notification_stop

    /**
     * Description text for the stop action
     */
    var stopText: CharSequence? = context.getString(R.string.player24i_notification_stop)

    /**
     * Show the stop button in the compact notification?
     */
    var stopInCompact: Boolean = true

    /**
     * Which resource should we use to denote the option to close the notification
     */
    var closeIconId = R.drawable.player24i_notification_close

    /**
     * Description text for the close action
     */
    var closeText: CharSequence? = context.getString(R.string.player24i_notification_close)

    /**
     * Show the close button in the compact notification?
     */
    var closeInCompact: Boolean = true

    /**
     * Describes the notification channel to use.
     *
     * By default, builds a notification channel with the parameters from the builder using
     * `IMPORTANCE_DEFAULT`.
     */
    open fun createNotificationChannel(): NotificationChannelCompat {
        // Channel settings are fixed by the system once the channel is created, so later changes
        // to channelName or importance may not apply to an existing channel ID.
        return NotificationChannelCompat.Builder(
            channelId,
            NotificationManagerCompat.IMPORTANCE_DEFAULT
        ).setName(channelName).build()
    }

    /**
     * Which title should we display in the notification? By default, takes the source's title.
     */
    open fun extractTitle(source: Source): String? {
        return source.metadata?.title
    }

    /**
     * Which artist to display in the notification? By default, no artist is displayed.
     */
    open fun extractArtist(source: Source): String? {
        return null
    }

    /**
     * From a source, choose a poster image to display in the notification. Default scores all
     * posters and returns the URI from the highest-scoring. See [posterWidth], [posterHeight] and
     * [imageScorerProperty].
     */
    open fun extractPoster(source: Source): URI? {
        // This picks the highest-scoring poster for the target size. An empty poster list gives
        // null, and then no poster is fetched.
        return source.posters
            .map { imageScorerProperty.scoreImage(it, posterWidth, posterHeight) }
            .maxOrNull()?.url
    }

    /**
     * Builds the [NotificationCompat.Action] for the given [action], or returns null if it's not
     * supported.
     *
     * By default, builds the play, pause, stop and close actions.
     */
    open fun buildAction(
        notification: NotificationCompat.Builder,
        action: String,
        intent: PendingIntent
    ): NotificationCompat.Action? = when (action) {
        "com.drabelix.player.action.PLAY" -> createPlayAction(notification, intent)
        "com.drabelix.player.action.PAUSE" -> createPauseAction(notification, intent)
        "com.drabelix.player.action.STOP" -> createStopAction(notification, intent)
        "com.drabelix.player.action.CLOSE" -> createCloseAction(notification, intent)
        else -> null
    }

    /**
     * From the list of [actions], returns the indices of those to show in the compact
     * notification, as decided by [isActionCompact].
     *
     * See [NotificationCompat.Builder.setShowActionsInCompactView]
     */
    open fun buildCompactActions(notification: NotificationCompat.Builder, actions: List<String>): List<Int> {
        // The indices refer to positions in the actions list, so they must be computed from the
        // same list and order passed to the notification. Unknown actions are never compact.
        return actions.mapIndexedNotNull { index, action ->
            index.takeIf {
                isActionCompact(action)
            }
        }
    }

    /**
     * Configure the media style for the notification. By default shows the cancel button.
     */
    open fun buildStyle(style: androidx.media.app.NotificationCompat.MediaStyle) {
        style.setShowCancelButton(true)
    }

    /**
     * Build a play action for this player builder.
     */
    protected open fun createPlayAction(
        notification: NotificationCompat.Builder,
        intent: PendingIntent
    ): NotificationCompat.Action {
        return NotificationCompat.Action.Builder(
            playIconId,
            playText,
            intent
        ).build()
    }

    /**
     * Build a pause action for this player builder.
     */
    protected open fun createPauseAction(
        notification: NotificationCompat.Builder,
        intent: PendingIntent
    ): NotificationCompat.Action {
        return NotificationCompat.Action.Builder(
            pauseIconId,
            pauseText,
            intent
        ).build()
    }

    /**
     * Build a close action for this player builder.
     */
    protected open fun createCloseAction(
        notification: NotificationCompat.Builder,
        intent: PendingIntent
    ): NotificationCompat.Action {
        return NotificationCompat.Action.Builder(
            closeIconId,
            closeText,
            intent
        ).build()
    }

    /**
     * Build a stop action for this player builder.
     */
    protected open fun createStopAction(
        notification: NotificationCompat.Builder,
        intent: PendingIntent
    ): NotificationCompat.Action {
        return NotificationCompat.Action.Builder(
            stopIconId,
            stopText,
            intent
        ).build()
    }

    /**
     * Given a player and its current artwork image bitmap, update the notification with its
     * icons, content intent and either the playback progress or the live timestamp.
     */
    open fun buildNotification(
        notification: NotificationCompat.Builder,
        player: PlayerBase,
        posterBitmap: Bitmap?
    ) {
        val state = player.state

        // UX/UI attributes
        notification.setCategory(NotificationCompat.CATEGORY_PROGRESS)
        // Low priority, together with the silent setting, keeps frequent progress updates from
        // alerting the user again.
        notification.setPriority(NotificationCompat.PRIORITY_LOW)
        notification.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
        notification.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // Ongoing stops the user from swiping the notification away while playback is active.
        // Closing goes through the close action.
        notification.setOngoing(true)
        notification.setSilent(true)
        // Notification identification
        notification.setSmallIcon(notificationIcon)
        // A null bitmap clears the large icon, so the previous poster does not linger after a
        // source change.
        notification.setLargeIcon(posterBitmap)
        // Action to start the full-screen UI when tapped
        notification.setContentIntent(contentIntent)

        // Live content shows wall-clock time instead of progress, because a live duration cannot
        // anchor a progress bar.
        if (state.live) {
            // This converts the stream position to UTC time. When it is null, no timestamp can be
            // known, so the "when" field is hidden rather than showing the notification's creation
            // time.
            val utcTimestamp = player.getUTCTimestamp(state.currentTime)
            if (utcTimestamp != null) {
                notification.setShowWhen(true)
                notification.setWhen(utcTimestamp.toInstant().toEpochMilli())
            } else {
                notification.setShowWhen(false)
            }
        } else if (state.duration > 0.0) {
            if (state.playing) {
                // The chronometer is enabled only while playing. When paused, the time is hidden
                // instead, because a running chronometer would keep counting past the frozen
                // position.
                notification.setUsesChronometer(true)
                notification.setShowWhen(true)
                // The chronometer counts up from the "when" time, so placing it currentTime before
                // now makes it read the playback position. For example, 90.4 at a clock of
                // 1,000,000 gives 999,910, shown as 1:30. This matches the chronometer only when
                // currentTime is in milliseconds.
                notification.setWhen(System.currentTimeMillis() - state.currentTime.roundToLong())
            } else {
                notification.setShowWhen(false)
            }
            // The progress bar is set for any non-live source with a positive duration, even when
            // paused, so the bar stays visible. Values are rounded to Int, so a duration beyond
            // Int.MAX_VALUE units gets clamped by roundToInt.
            notification.setProgress(
                state.duration.roundToInt(),
                state.currentTime.roundToInt(),
                false
            )
        } else {
            // This covers the case of no live flag and a duration of zero, negative or NaN. NaN
            // fails the "> 0.0" test, so it lands here and no progress is set.
            notification.setShowWhen(false)
        }
    }

    /**
     * Should we show in compact mode this action?
     */
    open fun isActionCompact(action: String) = when (action) {
        "com.drabelix.player.action.PLAY" -> playInCompact
        "com.drabelix.player.action.PAUSE" -> pauseInCompact
        "com.drabelix.player.action.STOP" -> stopInCompact
        "com.drabelix.player.action.CLOSE" -> closeInCompact
        else -> false
    }

    /**
     * Sets [contentIntent] to start [activityClass] when the notification is tapped. [builder]
     * may customize the intent before it is wrapped in an immutable [PendingIntent].
     */
    @SuppressLint("InlinedApi")
    open fun withContentIntent(activityClass: Class<*>, builder: Intent.() -> Unit = {}): PlayerNotificationBuilder {
        // Request code 0 is always used. PendingIntents that differ only in extras map to the same
        // one, so a later call replaces an earlier intent's extras only if the system updates
        // them.
        contentIntent = PendingIntent.getActivity(
            context,
            0,
            Intent(context, activityClass).apply {
                // The flags are set before the builder lambda runs, so the caller can add or
                // replace flags. Assigning flags would discard SINGLE_TOP.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                // SINGLE_TOP keeps tapping the notification from stacking a new copy of an
                // activity already on top.
                builder()
            },
            PendingIntent.FLAG_IMMUTABLE
        )

        return this
    }

    /**
     * The channel and notification IDs are constants, so several builders using the defaults share
     * one notification slot and one channel.
     */
    companion object {
        /** Default identifier to use for the notification channel */
        const val DEFAULT_CHANNEL_ID = "player24i_background"

        /** Default identifier to use for the notification ID */
        const val DEFAULT_NOTIFICATION_ID = 2
    }
}
