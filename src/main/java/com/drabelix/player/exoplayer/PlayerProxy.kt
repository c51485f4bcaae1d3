/*
 * Wraps one interchangeable underlying player behind a stable PlayerBase, so the same object can
 * drive a locally created player, a shared background proxy or a Chromecast player while its
 * listeners keep one consistent view. Property setters keep a local copy and forward it to the
 * attached base; getters read the base when one is attached and fall back to the local copy or a
 * default otherwise. Every switch follows one order: prepareDiff takes a settings snapshot and
 * builds catch-up events, detachBase and attachBase swap the base and move the event registration,
 * applyDiff writes the snapshot back and dispatches the events, and a casting event follows.
 */
package com.drabelix.player.exoplayer

import com.drabelix.player.base.Ad
import com.drabelix.player.base.AdBreak
import com.drabelix.player.base.AdBreakEndedEvent
import com.drabelix.player.base.AdBreakStartedEvent
import com.drabelix.player.base.AdBreaksRescheduledEvent
import com.drabelix.player.base.AdStartedEvent
import com.drabelix.player.base.AddAudioTrackEvent
import com.drabelix.player.base.AddTextTrackEvent
import com.drabelix.player.base.AddVideoTrackEvent
import com.drabelix.player.base.AspectRatio
import com.drabelix.player.base.AudioTrack
import com.drabelix.player.base.CanPlayEvent
import com.drabelix.player.base.CanPlayThroughEvent
import com.drabelix.player.base.CastingEnded
import com.drabelix.player.base.CastingStarted
import com.drabelix.player.base.CastingType
import com.drabelix.player.base.ChangeAudioTrackEvent
import com.drabelix.player.base.ChangeTextTrackEvent
import com.drabelix.player.base.ChangeVideoTrackEvent
import com.drabelix.player.base.DurationChangeEvent
import com.drabelix.player.base.EmptiedEvent
import com.drabelix.player.base.EndedEvent
import com.drabelix.player.base.Event
import com.drabelix.player.base.EventDispatcher
import com.drabelix.player.base.EventListener
import com.drabelix.player.base.LoadedDataEvent
import com.drabelix.player.base.LoadedMetadataEvent
import com.drabelix.player.base.Metrics
import com.drabelix.player.base.NetworkState
import com.drabelix.player.base.PauseEvent
import com.drabelix.player.base.PerformanceTweaks
import com.drabelix.player.base.PlayEvent
import com.drabelix.player.base.PlayerBase
import com.drabelix.player.base.PlayerException
import com.drabelix.player.base.PlayerState
import com.drabelix.player.base.PlayerStateBuilder
import com.drabelix.player.base.PlayingEvent
import com.drabelix.player.base.PreloadMode
import com.drabelix.player.base.ProgressEvent
import com.drabelix.player.base.RateChangeEvent
import com.drabelix.player.base.ReadyState
import com.drabelix.player.base.RemoveAudioTrackEvent
import com.drabelix.player.base.RemoveTextTrackEvent
import com.drabelix.player.base.RemoveVideoTrackEvent
import com.drabelix.player.base.ResizeEvent
import com.drabelix.player.base.ScaleType
import com.drabelix.player.base.SeekType
import com.drabelix.player.base.SeekingEvent
import com.drabelix.player.base.SeekingRestrictions
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceMetadata
import com.drabelix.player.base.StalledEvent
import com.drabelix.player.base.SupportedFormats
import com.drabelix.player.base.SuspendEvent
import com.drabelix.player.base.TextTrack
import com.drabelix.player.base.Thumbnail
import com.drabelix.player.base.TimeRange
import com.drabelix.player.base.TimeUpdateEvent
import com.drabelix.player.base.TimelineEvent
import com.drabelix.player.base.TrackRestrictions
import com.drabelix.player.base.VideoTrack
import com.drabelix.player.base.VolumeChangeEvent
import com.drabelix.player.base.WaitingEvent

import android.content.Context
import java.util.Date

/**
 * Construction needs factory.createPlayer() to succeed, because init attaches that player as an
 * owned base right away.
 */
public class PlayerProxy(private val factory: Factory) : PlayerBase {
  /**
   * createPlayer must return a new player each time, since the proxy may destroy it;
   * backgroundInstance is the shared proxy that background moves hand a player to, and
   * chromecastInstance is the remote target for CHROMECAST.
   */
  public interface Factory {
    public fun createPlayer(): PlayerBase
    public val backgroundInstance: PlayerProxy
    public val chromecastInstance: PlayerBase
  }

  /**
   * Listeners are registered here and not on the base, so they stay in place across every base
   * swap and callers never re-register after casting starts or ends.
   */
  private val events = EventDispatcher()

  /**
   * Null only after destroy or while a move has taken the player away; all changes go through
   * attachBase and detachBase.
   */
  public var base: PlayerBase? = null
    private set

  private var isOwner = false // should dispose of the [base] when destroyed

  // while set, property setters only store the value and leave the base player untouched
  private var suppressBase = false

  /**
   * Nullable properties use an explicit null check rather than ?:, so an attached base that
   * reports null wins; with ?: a base returning null would instead show a stale local value.
   */
  public override var aspectRatio: AspectRatio? = null
    get() {
      val base = base
      return if (base == null) field else base.aspectRatio
    }
    set(value) {
      // The field is always written, so the value survives while no base is attached or while
      // applyDiff suppresses forwarding.
      field = value
      if (!suppressBase) base?.aspectRatio = value
    }

  public override var audioTrack: AudioTrack? = null
    get() {
      val base = base
      return if (base == null) field else base.audioTrack
    }
    set(value) {
      field = value
      if (!suppressBase) base?.audioTrack = value
    }

  /**
   * For non-null types the ?: form is exact, because base?.autoPlay is null only when no base is
   * attached.
   */
  public override var autoPlay = false
    get() = base?.autoPlay ?: field
    set(value) {
      field = value
      if (!suppressBase) base?.autoPlay = value
    }

  /**
   * Only readable from outside; state copies it into every snapshot it builds.
   */
  public override var castingName: String? = null
    private set

  /**
   * NONE means the proxy runs its own player; only the companion transition helpers change it,
   * after the new base is attached.
   */
  public override var castingType: CastingType = CastingType.NONE
    private set

  /**
   * Not forwarded to the base; it only gates maybeMoveToBackground and maybeMoveFromBackground.
   */
  public override var continueInBackground: Boolean = false

  public override var fullscreen = false
    get() = base?.fullscreen ?: field
    set(value) {
      field = value
      if (!suppressBase) base?.fullscreen = value
    }

  public override var muted = false
    get() = base?.muted ?: field
    set(value) {
      field = value
      if (!suppressBase) base?.muted = value
    }

  public override var source: Source? = null
    get() {
      val base = base
      return if (base == null) field else base.source
    }
    set(value) {
      field = value
      if (!suppressBase) base?.source = value
    }

  public override var startPosition = 0.0
    get() = base?.startPosition ?: field
    set(value) {
      field = value
      if (!suppressBase) base?.startPosition = value
    }

  public override var textTrack: TextTrack? = null
    get() {
      val base = base
      return if (base == null) field else base.textTrack
    }
    set(value) {
      field = value
      if (!suppressBase) base?.textTrack = value
    }

  public override var videoTrack: VideoTrack? = null
    get() {
      val base = base
      return if (base == null) field else base.videoTrack
    }
    set(value) {
      field = value
      if (!suppressBase) base?.videoTrack = value
    }

  /**
   * Same store-then-forward pattern as the properties above; applyDiff relies on suppressBase to
   * update these fields without touching the base.
   */
  public override var preloadMode: PreloadMode = PreloadMode.AUTO
    get() = base?.preloadMode ?: field
    set(value) {
      field = value
      if (!suppressBase) base?.preloadMode = value
    }
  public override var performanceTweaks: PerformanceTweaks = PerformanceTweaks.DEFAULT
    get() = base?.performanceTweaks ?: field
    set(value) {
      field = value
      if (!suppressBase) base?.performanceTweaks = value
    }
  public override var seekingRestrictions: SeekingRestrictions = SeekingRestrictions.DEFAULT
    get() = base?.seekingRestrictions ?: field
    set(value) {
      field = value
      if (!suppressBase) base?.seekingRestrictions = value
    }
  public override var scaleType: ScaleType = ScaleType.FIT
    get() = base?.scaleType ?: field
    set(value) {
      field = value
      if (!suppressBase) base?.scaleType = value
    }
  public override var playbackRate = 1.0
    get() = base?.playbackRate ?: field
    set(value) {
      field = value
      if (!suppressBase) base?.playbackRate = value
    }
  public override var volume = 1.0
    get() = base?.volume ?: field
    set(value) {
      field = value
      if (!suppressBase) base?.volume = value
    }
  public override var startPositionType: SeekType = SeekType.TIMESHIFT
    get() = base?.startPositionType ?: field
    set(value) {
      field = value
      if (!suppressBase) base?.startPositionType = value
    }
  public override var trackRestrictions: TrackRestrictions = TrackRestrictions.DEFAULT
    get() = base?.trackRestrictions ?: field
    set(value) {
      field = value
      if (!suppressBase) base?.trackRestrictions = value
    }


  // region Events

  public override fun addEventListener(
      eventName: String,
      listener: EventListener,
  ) {
    // Listeners added here also receive events that the base emits, because attachBase registers
    // this dispatcher on each new base.
    events.addEventListener(eventName, listener)
  }

  public override fun removeEventListener(
      eventName: String,
      listener: EventListener,
  ) {
    events.removeEventListener(eventName, listener)
  }

  private fun dispatchEvent(event: Event) {
    events.dispatch(event)
  }

  /**
   * Events go out in list order; prepareDiff builds the list so that load progress comes before
   * play state, tracks and time updates.
   */
  private fun dispatchEvents(events: List<Event>) {
    for (event in events) this.events.dispatch(event)
  }

  // endregion

  // region Base player management

  init {
    // From here until destroy or a move, base is non-null.
    attachBase(factory.createPlayer(), isOwner = true)
  }

  /**
   * Callers in this class always detach the previous base first; attachBase itself does not
   * unregister or destroy the old one.
   */
  private fun attachBase(
      base: PlayerBase,
      isOwner: Boolean,
  ) {
    // Runs before any field changes, so a rejected base leaves the proxy untouched.
    verifyBaseLoop(base)

    this.base = base
    this.isOwner = isOwner

    base.addEventListener("", events)
  }

  /**
   * Follows the chain of proxies through their base and throws if it comes back to this one; for
   * example A wrapping B while B wraps A. A non-proxy or null base ends the walk.
   */
  private fun verifyBaseLoop(candidate: PlayerBase?) {
    when (candidate) {
      is PlayerProxy -> {
        if (candidate == this)
            throw IllegalArgumentException("There is a loop in PlayerProxy.base graph")

        verifyBaseLoop(candidate.base)
      }
    }
  }

  /**
   * With isMoving the player is returned and never destroyed, so ownership can pass to another
   * proxy; otherwise an owned player is destroyed and null is returned. Also returns null when
   * nothing is attached.
   */
  private fun detachBase(isMoving: Boolean): PlayerBase? {
    val base = base ?: return null

    // Cleared before the listener is removed, so getters fall back to local values from here on.
    this.base = null

    base.removeEventListener("", events)

    if (!isMoving && isOwner) {
      base.destroy()
    }

    return when {
      isMoving -> base
      else -> null
    }
  }

  // endregion

  // region Background management

  private fun maybeMoveFromBackground() {
    // Only acts when the background proxy holds a source; a non-casting proxy first joins the
    // background so its listeners catch up on that state, then moveFrom takes the player back and
    // resets the background proxy.
    if (continueInBackground) factory.backgroundInstance.let { backgroundInstance ->
      when {
        backgroundInstance.state.source != null -> {
          when {
            castingType == CastingType.NONE -> joinTo(
                remote = backgroundInstance,
                foreground = this,
                castingType = CastingType.BACKGROUND,
            )
          }
          moveFrom(background = backgroundInstance, foreground = this, factory = factory)
        }
        else -> {}
      }
    }
  }

  /**
   * Hands the player over only when there is a source and no error, so an idle or failed player is
   * simply destroyed instead.
   */
  private fun maybeMoveToBackground() {
    if (continueInBackground) when {
      state.source != null -> when {
        state.error == null -> moveTo(
            background = factory.backgroundInstance,
            foreground = this,
            castingType = CastingType.BACKGROUND,
        )
        else -> {}
      }
      else -> {}
    }
  }

  // endregion

  // region Casting management

  private class CastingDiff {
    var empty: Boolean = false
    var source: Source? = null
    var preloadMode: PreloadMode? = null
    var performanceTweaks: PerformanceTweaks? = null
    var aspectRatio: AspectRatio? = null
    var scaleType: ScaleType? = null
    var playbackRate: Double? = null
    var muted: Boolean? = null
    var autoPlay: Boolean? = null
    var startPosition: Double? = null
    var videoTrack: VideoTrack? = null
    var audioTrack: AudioTrack? = null
    var textTrack: TextTrack? = null
    var trackRestrictions: TrackRestrictions? = null
    var events: MutableList<Event> = mutableListOf()
  }

  /**
   * With from null it builds a reset snapshot: display settings are kept from this proxy, while
   * source, tracks and position are cleared. Otherwise it copies from's settings and compares
   * from's state with this proxy's state to derive catch-up events.
   */
  private fun prepareDiff(from: PlayerBase?) = CastingDiff().apply {
    val player = from ?: run {
      empty = true
      source = null
      preloadMode = this@PlayerProxy.preloadMode
      performanceTweaks = this@PlayerProxy.performanceTweaks
      aspectRatio = this@PlayerProxy.aspectRatio
      scaleType = this@PlayerProxy.scaleType
      playbackRate = this@PlayerProxy.playbackRate
      muted = this@PlayerProxy.muted
      // Keeps playback going on the next player if this one was playing.
      autoPlay = when {
        !state.paused -> true
        else -> false
      }
      startPosition = 0.0
      videoTrack = null
      audioTrack = null
      textTrack = null
      trackRestrictions = this@PlayerProxy.trackRestrictions

      val current = state
      when {
        // EmptiedEvent is skipped only when the proxy already has no source and an empty network
        // state, so an already empty player does not announce it twice.
        current.source == null && current.networkState == NetworkState.NETWORK_EMPTY -> Unit
        else -> events.add(EmptiedEvent())
      }

      return@apply
    }

    empty = false

    preloadMode = player.preloadMode
    performanceTweaks = player.performanceTweaks
    // Prefers the source the player is actually playing over the one configured on it.
    source = player.state.source ?: player.source
    aspectRatio = player.aspectRatio
    scaleType = player.scaleType
    playbackRate = player.playbackRate
    muted = player.muted
    autoPlay = when {
      !player.state.paused -> true
      else -> false
    }
    // For live streams this is an offset from the live edge and not an absolute time; see
    // derivedStartPosition.
    startPosition = player.derivedStartPosition
    videoTrack = player.videoTrack
    audioTrack = player.audioTrack
    textTrack = player.textTrack
    trackRestrictions = player.trackRestrictions

    // Events that bring this player's listeners up to the state of [from]
    state.also { target ->
      val source = player.state

      when {
        // The four readyState checks fire only for levels source reached and target has not;
        // target at HAVE_METADATA and source at HAVE_ENOUGH_DATA yields LoadedData, CanPlay and
        // CanPlayThrough in that order.
        source.readyState < ReadyState.HAVE_METADATA -> Unit
        else -> when {
          target.readyState >= ReadyState.HAVE_METADATA -> Unit
          else -> events.add(LoadedMetadataEvent())
        }
      }

      when {
        source.readyState < ReadyState.HAVE_CURRENT_DATA -> Unit
        else -> when {
          target.readyState >= ReadyState.HAVE_CURRENT_DATA -> Unit
          else -> events.add(LoadedDataEvent())
        }
      }

      when {
        source.readyState < ReadyState.HAVE_FUTURE_DATA -> Unit
        else -> when {
          target.readyState >= ReadyState.HAVE_FUTURE_DATA -> Unit
          else -> events.add(CanPlayEvent())
        }
      }

      when {
        source.readyState < ReadyState.HAVE_ENOUGH_DATA -> Unit
        else -> when {
          target.readyState >= ReadyState.HAVE_ENOUGH_DATA -> Unit
          else -> events.add(CanPlayThroughEvent())
        }
      }

      when {
        // Emits one event for the side source is on: Pause if source is paused, Play otherwise.
        source.paused == target.paused -> Unit
        else -> events.add(when {
          source.paused -> PauseEvent()
          else -> PlayEvent()
        })
      }

      when {
        // playing, waiting, stalled and ended only announce a change to true; a flag turning false
        // emits nothing.
        !source.playing || target.playing -> Unit
        else -> events.add(PlayingEvent())
      }

      when {
        !source.waiting || target.waiting -> Unit
        else -> events.add(WaitingEvent())
      }

      when {
        !source.stalled || target.stalled -> Unit
        else -> events.add(StalledEvent())
      }

      when {
        // A change in the live flag alone also counts as a duration change.
        source.duration == target.duration && source.live == target.live -> Unit
        else -> events.add(DurationChangeEvent())
      }

      when {
        source.playbackRate == target.playbackRate -> Unit
        else -> events.add(RateChangeEvent())
      }

      when {
        source.volume == target.volume && source.muted == target.muted -> Unit
        else -> events.add(VolumeChangeEvent())
      }

      when {
        !source.ended || target.ended -> Unit
        else -> events.add(EndedEvent())
      }

      when {
        // Source buffering gives ProgressEvent and source not buffering gives SuspendEvent, only
        // when the two differ.
        source.buffering == target.buffering -> Unit
        else -> events.add(when {
          source.buffering -> ProgressEvent()
          else -> SuspendEvent()
        })
      }

      when {
        // Emptied fires only when source is empty and target is not.
        source.networkState != NetworkState.NETWORK_EMPTY || target.networkState == NetworkState.NETWORK_EMPTY -> Unit
        else -> events.add(EmptiedEvent())
      }

      when {
        // Fires when source is seeking and target is either not seeking or seeking to another
        // time.
        !source.seeking || (target.seeking && source.seekingTime == target.seekingTime) -> Unit
        else -> events.add(SeekingEvent())
      }

      when {
        // Any difference replaces the whole list: target [a, b] and source [b, c] give Remove a,
        // Remove b, Add b, Add c.
        source.videoTracks == target.videoTracks -> Unit
        else -> {
          target.videoTracks.forEach {
            events.add(RemoveVideoTrackEvent(it))
          }
          source.videoTracks.forEach {
            events.add(AddVideoTrackEvent(it))
          }
        }
      }

      when {
        source.audioTracks == target.audioTracks -> Unit
        else -> {
          target.audioTracks.forEach {
            events.add(RemoveAudioTrackEvent(it))
          }
          source.audioTracks.forEach {
            events.add(AddAudioTrackEvent(it))
          }
        }
      }

      when {
        source.textTracks == target.textTracks -> Unit
        else -> {
          target.textTracks.forEach {
            events.add(RemoveTextTrackEvent(it))
          }
          source.textTracks.forEach {
            events.add(AddTextTrackEvent(it))
          }
        }
      }

      when {
        // A change is announced only when source has a selected track; a selection that was
        // cleared emits nothing.
        source.selectedVideoTrack == target.selectedVideoTrack -> Unit
        else -> source.selectedVideoTrack?.also { track ->
          events.add(ChangeVideoTrackEvent(track))

          // A new video track can change the picture size, so a resize follows.
          events.add(ResizeEvent())
        }
      }

      when {
        source.selectedAudioTrack == target.selectedAudioTrack -> Unit
        else -> source.selectedAudioTrack?.also { track ->
          events.add(ChangeAudioTrackEvent(track))
        }
      }

      when {
        source.selectedTextTrack == target.selectedTextTrack -> Unit
        else -> source.selectedTextTrack?.also { track ->
          events.add(ChangeTextTrackEvent(track))
        }
      }

      when {
        source.adBreaks == target.adBreaks -> Unit
        else -> events.add(AdBreaksRescheduledEvent())
      }

      when {
        // Ends target's break before starting source's; target with break X and source with none
        // gives only AdBreakEnded.
        source.currentAdBreak == target.currentAdBreak -> Unit
        else -> {
          when {
            target.currentAdBreak != null -> events.add(AdBreakEndedEvent())
          }
          when {
            source.currentAdBreak == null -> Unit
            else -> events.add(AdBreakStartedEvent())
          }
        }
      }

      when {
        // AdStarted fires only when source has an ad that differs from target's.
        source.currentAd == null -> Unit
        source.currentAd == target.currentAd -> Unit
        else -> events.add(AdStartedEvent())
      }

      when {
        // Sent whenever source has any data, so listeners re-read the position after a switch.
        source.readyState == ReadyState.HAVE_NOTHING -> Unit
        else -> events.add(TimeUpdateEvent())
      }
    }
  }

  // With setupBase false only the local values change, the base player is left alone
  private fun applyDiff(
      diff: CastingDiff,
      setupBase: Boolean,
  ) {
    try {
      suppressBase = !setupBase

      preloadMode = diff.preloadMode ?: preloadMode
      performanceTweaks = diff.performanceTweaks ?: performanceTweaks
      aspectRatio = diff.aspectRatio
      scaleType = diff.scaleType ?: scaleType
      playbackRate = diff.playbackRate ?: playbackRate
      muted = diff.muted ?: muted
      autoPlay = diff.autoPlay ?: autoPlay
      startPosition = diff.startPosition ?: startPosition
      videoTrack = diff.videoTrack
      audioTrack = diff.audioTrack
      textTrack = diff.textTrack
      trackRestrictions = diff.trackRestrictions ?: trackRestrictions
      source = diff.source
    } finally {
      suppressBase = false
    }

    dispatchEvents(diff.events)
  }

  public companion object {
    /**
     * Non-live players give their current time; live players give the distance from the seekable
     * end, so time 90 with range end 120 gives -30, and an empty range gives 0. live is read from
     * the player and the rest from its state.
     */
    private val PlayerBase.derivedStartPosition: Double
      get() = with(state) {
        val contentTime = currentTime

        val seekableRange = seekableRange

        when (this@derivedStartPosition.live) {
          false -> contentTime
          else -> when {
            seekableRange.empty -> 0.0
            else -> (contentTime - seekableRange.end)
          }
        }
      }

    /**
     * A proxy over a player of [factory]; the context is the one the player is created in.
     */
    public fun create(context: Context, factory: Factory): PlayerProxy = PlayerProxy(factory)

    /**
     * Returned by supportedFormats while no base is attached.
     */
    public val EmptySupportedFormats: SupportedFormats =
        SupportedFormats.Builder()
            .build()

    /**
     * The snapshot is taken from the proxy's own player before it is destroyed; the remote is
     * attached without ownership and the proxy's fields updated without touching it,
     * CastingStarted follows, then the remote is configured from the snapshot and loaded.
     */
    private fun castTo(
        remote: PlayerBase,
        foreground: PlayerProxy,
        castingType: CastingType,
    ) {
      // Source and target are the same proxy here, so the diff serves mainly as the settings
      // snapshot rather than as a source of events.
      foreground.prepareDiff(foreground).also { diff ->
        foreground.detachBase(isMoving = false)
        foreground.attachBase(remote, isOwner = false)
        foreground.castingType = castingType
        foreground.applyDiff(diff, setupBase = false)
      }.also { _ ->
        foreground.dispatchEvent(CastingStarted())
      }.also { diff ->
        remote.preloadMode = diff.preloadMode ?: remote.preloadMode
        remote.source = diff.source
        remote.autoPlay = diff.autoPlay ?: remote.autoPlay
        remote.startPosition = diff.startPosition ?: remote.startPosition
        remote.trackRestrictions = diff.trackRestrictions ?: remote.trackRestrictions
        remote.videoTrack = diff.videoTrack
        remote.audioTrack = diff.audioTrack
        remote.textTrack = diff.textTrack
        remote.performanceTweaks = diff.performanceTweaks ?: remote.performanceTweaks

        remote.load()
      }
    }

    /**
     * Used when there is nothing to carry over: the snapshot and catch-up events come from the
     * remote, which is neither reconfigured nor loaded.
     */
    private fun joinTo(
        remote: PlayerBase,
        foreground: PlayerProxy,
        castingType: CastingType,
    ) {
      foreground.prepareDiff(remote).also { diff ->
        foreground.detachBase(isMoving = false)
        foreground.attachBase(remote, isOwner = false)
        foreground.castingType = castingType
        foreground.applyDiff(diff, setupBase = false)
      }.also { _ ->
        foreground.dispatchEvent(CastingStarted())
      }
    }

    /**
     * The reset snapshot announces Emptied, a new owned player is created and the kept display
     * settings are pushed to it, CastingEnded follows, then the remote's playback settings are
     * copied through the setters onto the new player and it is loaded.
     */
    private fun uncastFrom(
        remote: PlayerBase,
        foreground: PlayerProxy,
        factory: Factory,
    ) {
      foreground.prepareDiff(null).also { diff ->
        foreground.detachBase(isMoving = false)
        foreground.attachBase(factory.createPlayer(), isOwner = true)
        foreground.castingType = CastingType.NONE
        foreground.applyDiff(diff, setupBase = true)
      }.also { _ ->
        foreground.dispatchEvent(CastingEnded())
      }.also { _ ->
        foreground.preloadMode = remote.preloadMode
        foreground.source = remote.source
        // Resumes locally only if the remote was playing.
        foreground.autoPlay = !remote.state.paused
        foreground.startPosition = remote.derivedStartPosition
        foreground.trackRestrictions = remote.trackRestrictions
        foreground.videoTrack = remote.videoTrack
        foreground.audioTrack = remote.audioTrack
        foreground.textTrack = remote.textTrack
        foreground.performanceTweaks = remote.performanceTweaks

        foreground.load()
      }
    }

    /**
     * Ownership of the foreground's own player passes to the background proxy, whose previous
     * owned player is destroyed; the foreground then wraps the background proxy. The background's
     * fields and listeners catch up without resetting the moved player.
     */
    private fun moveTo(
        background: PlayerProxy,
        foreground: PlayerProxy,
        castingType: CastingType,
    ) {
      // Throws after the snapshot but before any base changes if the foreground has nothing
      // attached.
      background.prepareDiff(foreground).also { diff ->
        val backgroundPlayer = (foreground.detachBase(isMoving = true) ?: throw IllegalStateException(
          "PlayerProxy has no source player to move"))

        background.detachBase(isMoving = false)
        background.attachBase(backgroundPlayer, isOwner = true)

        // This passes the loop check because the background now wraps the moved player and not the
        // foreground.
        foreground.attachBase(background, isOwner = false)
        foreground.castingType = castingType
        background.applyDiff(diff, setupBase = false)
      }.also { _ ->
        foreground.dispatchEvent(CastingStarted())
      }
    }

    /**
     * The reverse of moveTo: the player returns to the foreground as owned, the background gets a
     * new owned player with its reset settings pushed to it, and the foreground's previous base,
     * the background proxy, is not owned and so only loses the listener.
     */
    private fun moveFrom(
        background: PlayerProxy,
        foreground: PlayerProxy,
        factory: Factory,
    ) {
      background.prepareDiff(null).also { diff ->
        val foregroundPlayer = (background.detachBase(isMoving = true) ?: throw IllegalStateException(
          "PlayerProxy has no source player to move"))

        foreground.detachBase(isMoving = false)
        foreground.attachBase(foregroundPlayer, isOwner = true)

        background.attachBase(factory.createPlayer(), isOwner = true)
        foreground.castingType = CastingType.NONE
        background.applyDiff(diff, setupBase = true)
      }.also { _ ->
        foreground.dispatchEvent(CastingEnded())
      }
    }
  }

  /**
   * With no casting and no source the target is joined only for display; with a source a proxy
   * target takes the player via moveTo and any other via castTo. Returning to NONE uses moveFrom
   * or uncastFrom, switching directly between two types always uses castTo, and types that map to
   * no instance do nothing.
   */
  public override fun castToDevice(castingType: CastingType) {
    when {
      this.castingType == CastingType.NONE -> when {
        // Checks the base's own state rather than this proxy's snapshot.
        base?.state?.source == null -> when (castingType) {
          CastingType.BACKGROUND -> factory.backgroundInstance
          CastingType.CHROMECAST -> factory.chromecastInstance
          else -> null
        }?.let { remote ->
          joinTo(
              remote = remote,
              foreground = this,
              castingType = castingType,
          )
        }
        else -> when (castingType) {
          CastingType.BACKGROUND -> factory.backgroundInstance
          CastingType.CHROMECAST -> factory.chromecastInstance
          else -> null
        }?.let { background ->
          when (background) {
            is PlayerProxy -> moveTo(
                background = background,
                foreground = this,
                castingType = castingType,
            )
            else -> castTo(
                remote = background,
                foreground = this,
                castingType = castingType,
            )
          }
        }
      }
      // Asking for the current type is a no-op.
      this.castingType == castingType -> Unit
      castingType == CastingType.NONE -> when (this.castingType) {
        CastingType.BACKGROUND -> factory.backgroundInstance
        CastingType.CHROMECAST -> factory.chromecastInstance
        else -> null
      }?.let { remote ->
        when (remote) {
          is PlayerProxy -> moveFrom(
              background = remote,
              foreground = this,
              factory = factory,
          )
          else -> uncastFrom(
              remote = remote,
              foreground = this,
              factory = factory,
          )
        }
      }
      else -> when (castingType) {
        CastingType.BACKGROUND -> factory.backgroundInstance
        CastingType.CHROMECAST -> factory.chromecastInstance
        else -> null
      }?.let { remote ->
        castTo(
            remote = remote,
            foreground = this,
            castingType = castingType,
        )
      }
    }
  }

  /**
   * Goes through the NONE branch of castToDevice.
   */
  public override fun stopCasting() = castToDevice(CastingType.NONE)

  // endregion

  // region Player interface

  public override fun clickAd() {
    base?.clickAd()
  }

  /**
   * When not casting the player may first move to the background, after which the base is the
   * background proxy without ownership and keeps running. Otherwise an owned base is destroyed;
   * the casting paths here attach their base without ownership, so it is left running.
   */
  public override fun destroy() {
    when (castingType) {
      CastingType.NONE -> maybeMoveToBackground()
      else -> {}
    }

    detachBase(isMoving = false)
  }

  // region Getters:

  public override val adBreaks: List<Double> get() = base?.adBreaks ?: emptyList()

  public override val audioTracks: List<AudioTrack> get() = base?.audioTracks ?: emptyList()

  public override val bufferedRanges: List<TimeRange> get() = base?.bufferedRanges ?: emptyList()

  public override val buffering get() = base?.buffering ?: false

  public override val canSkipAd: Boolean get() = base?.canSkipAd ?: false

  public override val currentAd: Ad? get() = base?.currentAd

  public override val currentAdBreak: AdBreak? get() = base?.currentAdBreak

  public override val currentTime: Double get() = base?.currentTime ?: 0.0

  public override val duration: Double get() = base?.duration ?: 0.0

  public override val ended get() = base?.ended ?: false

  public override val error: PlayerException? get() = base?.error

  public override val live: Boolean get() = base?.live ?: false

  public override val metrics: Metrics get() = base?.metrics ?: Metrics.EMPTY

  public override val networkState: NetworkState get() = base?.networkState ?: NetworkState.NETWORK_EMPTY

  public override val paused: Boolean get() = base?.paused ?: false

  public override val playbackRates: List<Double> get() = base?.playbackRates ?: listOf(1.0)

  public override val playing: Boolean get() = base?.playing ?: false

  public override val ready: Boolean get() = base?.ready ?: false

  public override val readyState: ReadyState get() = base?.readyState ?: ReadyState.HAVE_NOTHING

  public override val seekableRange: TimeRange get() = base?.seekableRange ?: TimeRange.NOTHING

  public override val seeking get() = base?.seeking ?: false

  public override val seekingTime: Double get() = base?.seekingTime ?: 0.0

  public override val selectedAudioTrack: AudioTrack? get() = base?.selectedAudioTrack

  public override val selectedTextTrack: TextTrack? get() = base?.selectedTextTrack

  public override val selectedVideoTrack: VideoTrack? get() = base?.selectedVideoTrack

  public override val stalled get() = base?.stalled ?: false

  /**
   * The base's state, or null when detached, is copied into a builder and overlaid with this
   * proxy's casting fields, which the base does not know.
   */
  public override val state: PlayerState get() = base?.state.let { state ->
    PlayerStateBuilder(state).apply {
      castingType = this@PlayerProxy.castingType
      castingName = this@PlayerProxy.castingName
    }
  }

  /**
   * Uses EmptySupportedFormats while detached.
   */
  public override val supportedFormats: SupportedFormats get() = base?.supportedFormats ?: EmptySupportedFormats

  public override val textTracks: List<TextTrack> get() = base?.textTracks ?: emptyList()

  /**
   * With no base, or a base returning null, the result is an array of nulls with one entry per
   * position.
   */
  public override suspend fun getThumbnails(positions: DoubleArray): Array<Thumbnail?>? =
      base?.getThumbnails(positions) ?: Array(positions.size) { null }

  public override val timeline: List<TimelineEvent> get() = base?.timeline ?: emptyList()

  public override val timeshiftRange: TimeRange get() = base?.timeshiftRange ?: TimeRange.NOTHING

  public override fun getUTCTimestamp(currentTime: Double): Date? = base?.getUTCTimestamp(currentTime)

  public override val utcTimestampOffset: Double? get() = base?.utcTimestampOffset

  public override val videoHeight: Int get() = base?.videoHeight ?: 0

  public override val videoTracks: List<VideoTrack> get() = base?.videoTracks ?: emptyList()

  public override val videoWidth: Int get() = base?.videoWidth ?: 0

  public override val waiting get() = base?.waiting ?: false

  // endregion

  public override fun getContentTime(currentTime: Double): Double = base?.getContentTime(currentTime) ?: currentTime

  /**
   * After the base initialises, a player left in the background is taken back when
   * continueInBackground is set.
   */
  public override suspend fun initializePlayer() {
    base?.initializePlayer()

    maybeMoveFromBackground()
  }

  public override fun load() {
    base?.load()
  }

  /**
   * Only a proxy running its own player moves to the background; one that is already casting keeps
   * its remote.
   */
  public fun onLifecyclePause() {
    when {
      castingType == CastingType.NONE -> maybeMoveToBackground()
    }
  }

  /**
   * Only a proxy cast to the background takes its player back; Chromecast casting is left alone.
   */
  public fun onLifecycleResume() {
    when {
      castingType == CastingType.BACKGROUND -> maybeMoveFromBackground()
    }
  }

  public override fun pause() {
    base?.pause()
  }

  public override fun play() {
    base?.play()
  }

  /**
   * Returns Unit either way, so callers see no difference when no base is attached.
   */
  public override fun setMetadata(metadata: SourceMetadata) = base?.setMetadata(metadata) ?: Unit

  public override fun skipAd() {
    base?.skipAd()
  }

  public override fun stop() {
    base?.stop()
  }

  public override fun unload() {
    base?.unload()
  }

  public override fun seek(seekTarget: Double) {
    base?.seek(seekTarget)
  }

  public override fun seek(
      seekTarget: Double,
      type: SeekType,
  ) {
    base?.seek(seekTarget, type)
  }

  public override fun seek(seekTarget: Date) {
    base?.seek(seekTarget)
  }

  // endregion
}
