/*
 * Ties a PlayerBase to an Android media session, an ongoing media notification and a foreground
 * service. Player events all funnel into invalidate, which asks the notification builder whether
 * the notification must, may or must not be shown. It then starts or tears down the service, the
 * action receiver and the session, and refreshes metadata and playback state. Notification buttons
 * send package-scoped broadcasts that the internal receiver routes to onReceiveAction, while media
 * controllers go through MediaSessionCallback. Poster art loads asynchronously through Glide into
 * NotificationPosterTarget, is cached by URI, and its arrival triggers another invalidate.
 */
package com.drabelix.player.base

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.os.Build
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.net.URI
import kotlin.math.roundToLong

open class PlaybackSessionDefault(
  private val context: Context,
  override val player: PlayerBase,
  private val notificationBuilder: PlayerNotificationBuilder,
  private val serviceFactory: PlaybackSession.ServiceFactory
) : PlaybackSession {

  private val notificationManager = NotificationManagerCompat.from(context)
  private val autoDispose = EventListenerDispose()
  /**
   * Intents without an action are dropped; only the four actions in the filter below reach it.
   */
  private val notificationActionReceiver = object : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
      onReceiveAction(intent.action ?: return)
    }
  }
  /**
   * These strings must match those produced by getActionNames and handled by onReceiveAction, or a
   * button would do nothing.
   */
  private val notificationActionIntentFilter = IntentFilter().apply {
    addAction("com.drabelix.player.action.PLAY")
    addAction("com.drabelix.player.action.PAUSE")
    addAction("com.drabelix.player.action.STOP")
    addAction("com.drabelix.player.action.CLOSE")
  }
  private val mediaSession: MediaSessionCompat = MediaSessionCompat(context, logger.packageName)
  private val mediaCallback = MediaSessionCallback()
  private val mediaState = PlaybackStateCompat.Builder()
  private val glide = Glide.with(context)
  /**
   * One shared target is used for every poster load, so a new load on it replaces the previous
   * request, and release clears it.
   */
  private val posterTarget = NotificationPosterTarget()

  /**
   * Guards registration so it happens at most once, since unregistering a receiver that is not
   * registered throws.
   */
  private var receiverRegistered = false
  /**
   * Last requested poster URI and its bitmap; the bitmap stays null until Glide delivers it.
   */
  private var posterUri: URI? = null
  private var posterBitmap: Bitmap? = null

  init {
    // The session is set on the factory before the first invalidate, so a service started from
    // there can find it in onCreate.
    serviceFactory.session = this
    player.addEventListener(PlayEvent::class, autoDispose) {
      invalidate()
    }
    player.addEventListener(PauseEvent::class, autoDispose) {
      invalidate()
    }
    player.addEventListener(LoadStartEvent::class, autoDispose) {
      invalidate()
    }
    player.addEventListener(PlayingEvent::class, autoDispose) {
      invalidate()
    }
    player.addEventListener(EmptiedEvent::class, autoDispose) {
      invalidate()
    }
    player.addEventListener(TimeUpdateEvent::class, autoDispose) {
      invalidate()
    }
    mediaSession.setCallback(mediaCallback)
    mediaSession.setMediaButtonReceiver(null)
    mediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC)
    invalidate()
  }

  /**
   * Paused gives PLAY; playing with a seekable range gives PAUSE; playing without one gives STOP,
   * since such content cannot resume where it left off. CLOSE is always second.
   */
  protected fun getActionNames(): List<String> {
    val state = player.state
    val primaryControl = if (state.paused) {
      "com.drabelix.player.action.PLAY"
    } else {
      if (state.seekableRange.nonEmpty) {
        "com.drabelix.player.action.PAUSE"
      } else {
        "com.drabelix.player.action.STOP"
      }
    }
    return listOf(
      primaryControl,
      "com.drabelix.player.action.CLOSE"
    )
  }

  @SuppressLint("UnspecifiedImmutableFlag")
  protected fun buildActionIntent(action: String): PendingIntent {
    // The package restriction makes the broadcast reach this app's non-exported receiver.
    val intent = Intent(action).setPackage(context.packageName)
    // FLAG_IMMUTABLE only exists from API 23.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else {
      PendingIntent.FLAG_UPDATE_CURRENT
    }
    // Every action shares request code 1, but the intents differ by action, so each gets its own
    // PendingIntent, updated in place on later calls.
    return PendingIntent.getBroadcast(context, 1, intent, flags)
  }

  override fun buildNotification(): Notification? {
    val builder = NotificationCompat.Builder(context, notificationBuilder.channelId)
    val source = player.state.source
    // On the first call for a new poster this is usually null; the rebuild triggered by
    // onResourceReady adds the image.
    val largeIcon = loadPosterBitmap(source)
    val title = getTitle(source)
    val artist = getArtist(source)
    val mediaStyle = MediaStyle()
      .setCancelButtonIntent(buildActionIntent("com.drabelix.player.action.CLOSE"))
      .setMediaSession(mediaSession.sessionToken)
    builder
      .setOngoing(true)
      .setSilent(true)
      .setSmallIcon(notificationBuilder.notificationIcon)
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true)
      .setSilent(true)
      .setLargeIcon(largeIcon)
      .setContentTitle(title)
      .setContentText(artist)
    // Only actions that the builder actually built are recorded, in the order they were added, so
    // compact-view indexes refer to this list.
    val compactIntents = mutableListOf<String>()
    for (it in getActionNames()) {
      val action = notificationBuilder.buildAction(builder, it, buildActionIntent(it))
      if (action != null) {
        compactIntents.add(it)
        builder.addAction(action)
      }
    }
    val compactIndexes = notificationBuilder
      .buildCompactActions(builder, compactIntents)
      .toIntArray()
    mediaStyle.setShowActionsInCompactView(*compactIndexes)
    mediaStyle.setCancelButtonIntent(buildActionIntent("com.drabelix.player.action.CLOSE"))
    notificationBuilder.buildStyle(mediaStyle)
    builder.setStyle(mediaStyle)
    // Last hook for the notification builder to adjust the notification before it is built.
    notificationBuilder.buildNotification(builder, player, largeIcon)
    return builder.build()
  }

  protected open fun buildMediaMetadata(): MediaMetadataCompat? {
    val builder = MediaMetadataCompat.Builder()
    val state = player.state
    val source = state.source
    builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, getTitle(source))
    builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, getArtist(source))
    builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDurationMillis(state))
    builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, loadPosterBitmap(source))
    return builder.build()
  }

  override fun createNotificationChannel() {
    notificationManager.createNotificationChannel(notificationBuilder.createNotificationChannel())
  }

  /**
   * The shared mediaState builder is reused, so each call overwrites actions and state on the same
   * object.
   */
  protected open fun buildPlaybackState(): PlaybackStateCompat? {
    val state = player.state
    val seekableRange = state.seekableRange
    val nonEmpty = seekableRange.nonEmpty
    val error = state.error
    val actions =
      PlaybackStateCompat.ACTION_PLAY or
          PlaybackStateCompat.ACTION_PAUSE or
          PlaybackStateCompat.ACTION_STOP or
          // Seeking is offered only when the seekable range is non-empty.
          if (nonEmpty) {
            PlaybackStateCompat.ACTION_SEEK_TO
          } else {
            0L
          }
    mediaState.setActions(actions)
    // The first match wins: an error outranks paused, and paused outranks playing or buffering.
    val stateValue = when {
      error != null -> PlaybackStateCompat.STATE_ERROR
      state.paused -> PlaybackStateCompat.STATE_PAUSED
      state.playing -> PlaybackStateCompat.STATE_PLAYING
      state.waiting || state.seeking -> PlaybackStateCompat.STATE_BUFFERING
      else -> PlaybackStateCompat.STATE_NONE
    }
    val currentTime = state.currentTime.roundToLong()
    // Speed 0 while paused keeps controllers from advancing the shown position.
    val playbackSpeed = if (state.paused) 0.0f else state.playbackRate.toFloat()
    mediaState.setState(stateValue, currentTime, playbackSpeed)
    if (error != null) {
      mediaState.setErrorMessage(0, error.message)
    }
    return mediaState.build()
  }

  protected fun getArtist(source: Source?): String? {
    return when (source) {
      null -> null
      else -> notificationBuilder.extractArtist(source)
    }
  }

  /**
   * Live content reports -1 as its duration; otherwise the duration is rounded, so 1234.6 becomes
   * 1235.
   */
  protected fun getDurationMillis(state: PlayerState): Long {
    return when (state.live) {
      false -> state.duration.roundToLong()
      else -> -1
    }
  }

  protected fun getNotificationBuilder(): PlayerNotificationBuilder {
    return notificationBuilder
  }

  override val notificationId: Int get() = notificationBuilder.notificationId

  /**
   * The same URI returns the cached bitmap, which is null while its load is still running. A new
   * URI resets the cache and starts a Glide load. The result is then null unless the target was
   * filled during the into call.
   */
  protected fun loadPosterBitmap(source: Source?): Bitmap? {
    if (source == null) {
      return null
    }
    val posterUri = notificationBuilder.extractPoster(source) ?: return null
    if (this.posterUri == posterUri) {
      return posterBitmap
    }
    this.posterUri = posterUri
    // Cleared so the previous source's art is not shown with the new source.
    posterBitmap = null
    glide.asBitmap()
      .load(GlideUrl(posterUri.toString()))
      .into(posterTarget)
    return posterBitmap
  }

  protected fun getTitle(source: Source?): String? {
    return when (source) {
      null -> null
      else -> notificationBuilder.extractTitle(source)
    }
  }

  /**
   * Must show: build and post the notification, start the service and receiver, and activate the
   * session. May show: refresh only if the session is already active, otherwise leave everything
   * as is. Neither: stop the service and receiver, cancel the notification and deactivate the
   * session. Metadata and playback state are pushed only after the first two branches post a
   * notification.
   */
  fun invalidate() {
    if (notificationBuilder.mustShowNotification(player)) {
      val notification = buildNotification() ?: return
      serviceFactory.startService(context)
      startReceiver()
      createNotificationChannel()
      notificationManager.notify(notificationBuilder.notificationId, notification)
      mediaSession.isActive = true
    } else if (notificationBuilder.canShowNotification(player)) {
      if (mediaSession.isActive) {
        val notification = buildNotification() ?: return
        notificationManager.notify(notificationBuilder.notificationId, notification)
      } else {
        return
      }
    } else {
      serviceFactory.stopService(context)
      stopReceiver()
      notificationManager.cancel(notificationBuilder.notificationId)
      mediaSession.isActive = false
      return
    }
    mediaSession.setMetadata(buildMediaMetadata())
    mediaSession.setPlaybackState(buildPlaybackState())
  }

  /**
   * Unknown actions are ignored.
   */
  open fun onReceiveAction(action: String) {
    when (action) {
      "com.drabelix.player.action.PLAY" -> player.play()
      "com.drabelix.player.action.STOP" -> player.stop()
      "com.drabelix.player.action.CLOSE" -> player.unload()
      "com.drabelix.player.action.PAUSE" -> player.pause()
    }
  }

  /**
   * After this the instance is unusable: the player is destroyed, the media session released and
   * the factory no longer points here.
   */
  override fun release() {
    autoDispose.close()
    player.destroy()
    serviceFactory.stopService(context)
    serviceFactory.session = null
    stopReceiver()
    glide.clear(posterTarget)
    mediaSession.release()
  }

  fun startReceiver() {
    if (receiverRegistered) return
    receiverRegistered = true
    ContextCompat.registerReceiver(
      context,
      notificationActionReceiver,
      notificationActionIntentFilter,
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
  }

  fun stopReceiver() {
    if (!receiverRegistered) return
    receiverRegistered = false
    context.unregisterReceiver(notificationActionReceiver)
  }

  /**
   * Seek positions arrive in milliseconds and are passed to the player unchanged, so the 10_000
   * steps below are ten seconds.
   */
  protected inner class MediaSessionCallback : MediaSessionCompat.Callback() {

    override fun onFastForward() {
      val state = player.state
      val seekableRange = state.seekableRange
      // Clamped to the range end: at 55_000 with an end of 60_000, this seeks to 60_000.
      val seekValue = (state.currentTime + 10_000).coerceAtMost(seekableRange.end)
      player.seek(seekValue)
    }

    override fun onPause() {
      // Live content without a seekable range is stopped rather than paused.
      if (player.live && !player.seekableRange.nonEmpty) {
        player.stop()
      } else {
        player.pause()
      }
    }

    override fun onPlay() {
      player.play()
    }

    override fun onRewind() {
      val state = player.state
      val seekableRange = state.seekableRange
      // Clamped to the range start: at 4_000 with a start of 0, this seeks to 0.
      val seekValue = (state.currentTime - 10_000).coerceAtLeast(seekableRange.start)
      player.seek(seekValue)
    }

    override fun onSeekTo(pos: Long) {
      player.seek(pos.toDouble())
    }

    /**
     * A controller's stop unloads the player, like the notification's CLOSE, not like its STOP
     * button.
     */
    override fun onStop() {
      player.unload()
    }
  }

  /**
   * Only onResourceReady and onDestroy have effects; the other callbacks are empty.
   */
  protected inner class NotificationPosterTarget : Target<Bitmap> {

    private var request: Request? = null

    override fun getRequest(): Request? {
      return request
    }

    override fun getSize(cb: SizeReadyCallback) {
      // Glide waits for this before decoding, so the bitmap is sized to the builder's poster
      // dimensions.
      cb.onSizeReady(getNotificationBuilder().posterWidth, getNotificationBuilder().posterHeight)
    }

    override fun onDestroy() {
      posterBitmap = null
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
    }

    override fun onLoadStarted(placeholder: Drawable?) {
    }

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
      // Because posterUri already matches, the rebuild in invalidate picks up this bitmap through
      // loadPosterBitmap.
      posterBitmap = resource
      invalidate()
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun removeCallback(cb: SizeReadyCallback) {
    }

    override fun setRequest(request: Request?) {
      // Glide stores its request here so it can clear or replace it on this target later.
      this.request = request
    }
  }
}
