/*
 * Reports playback of one ExoPlayer to the insights module as analytics events. The constructor
 * creates the playback benchmark, and start() attaches a listener. The listener turns state
 * changes into one PLAYBACK_STARTED event and into pause, end, error and PLAYBACK_INTERVAL events.
 * stop() closes the open interval, sends PLAYER_EXIT and detaches the listener. Every event
 * carries a context built from the player position, the current content and a session id fixed for
 * the tracker's lifetime. Content and recommendation type only affect events built after they are
 * set.
 */
package jump.exoplayerextension.services.insights;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;

import java.util.UUID;

import jump.JumpKit;
import jump.exoplayerextension.services.insights.benchmark.IntervalBenchmark;
import jump.exoplayerextension.services.insights.benchmark.PlaybackIntervalBenchmark;
import jump.insights.models.api.JKEvent;
import jump.insights.models.contextinformation.JKContextContent;
import jump.insights.models.contextinformation.JKContextRecommendationEffectiveness;
import jump.insights.models.contextinformation.JKPlayerContextTimeInterval;
import jump.insights.models.contextinformation.JKPlayerContextTimeshift;
import jump.insights.models.contextinformation.JKPlayerEventContext;
import jump.insights.models.track.events.JKPlayerEventType;
import jump.insights.models.track.events.JKRecommendationEffectivenessEventType;

public class ExoPlayerTracker {

	/**
	 * Generated once per tracker, so each new tracker starts a new session.
	 */
	private String playbackSession = UUID.randomUUID().toString();
	private JKContextContent contextContent;
	/**
	 * Set after the first PLAYBACK_STARTED and never cleared, so that event is sent at most once
	 * per tracker.
	 */
	private boolean playbackStarted = false;
	private ExoPlayer player;
	private PlayerEventListener playerEventListener;
	private JKRecommendationEffectivenessEventType recommendationType;
	/**
	 * Set by a READY state that is not reported as a pause. A later READY with playWhenReady false
	 * then reports one pause and clears the flag.
	 */
	private boolean pauseEnabled = false;
	/**
	 * Stops repeated ENDED states from sending PLAYBACK_ENDED twice. Any IDLE, BUFFERING or READY
	 * state clears it.
	 */
	private boolean lastEventWasEnded = false;

	/**
	 * Fed on every state change. Its duration() becomes the length of each interval event.
	 */
	private PlaybackIntervalBenchmark playbackBenchmark;
	private IntervalBenchmark startBenchmark;

	public ExoPlayerTracker(ExoPlayer player) {
		this.player = player;

		playbackBenchmark = new PlaybackIntervalBenchmark();
	}

	/**
	 * For example, a position of 65,400 ms is reported as 65 by integer division.
	 */
	private JKPlayerEventContext playerContext() {
		// Positions are converted from milliseconds to whole seconds; the content id is null
		// while no contextContent is set.
		return new JKPlayerEventContext(JKPlayerEventContext.Type.EXOPLAYER, contextContent, player.getCurrentPosition() / 1000, player.getDuration() / 1000, contextContent != null ? contextContent.getId() : null, playbackSession);
	}

	/**
	 * Copies the base context and adds the benchmark's current duration.
	 */
	private JKPlayerEventContext playerContextTimeInterval() {
		JKPlayerEventContext c = playerContext();
		return new JKPlayerContextTimeInterval(c.getPlayerType(),
												contextContent,
												c.getCurrentPlaybackTime(),
												c.getTotalTime(),
												c.getContentId(),
												c.getPlaybackSession(),
												playbackBenchmark.duration());
	}

	private JKPlayerContextTimeshift playerContextTimeshift(int secondsAhead) {
		JKPlayerEventContext c = playerContext();
		return new JKPlayerContextTimeshift(c.getPlayerType(), contextContent, c.getCurrentPlaybackTime(), c.getTotalTime(), c.getContentId(), c.getPlaybackSession(), secondsAhead);
	}

	/**
	 * The duration is read after the context is built. A zero duration sends nothing, so no empty
	 * intervals are reported.
	 */
	private void sendPlaybackIntervalIfNeeded() {
		if (playbackBenchmark != null) {
			JKPlayerEventContext playerContext =  playerContextTimeInterval();
			if (playbackBenchmark.duration() == 0) return;
			JumpKit.insights.track(JKEvent.newInstance(JKPlayerEventType.PLAYBACK_INTERVAL, playerContext));
		}
	}

	/**
	 * Fetch the playback session's context and track an event in the analytics module with
	 * a PLAYBACK_STARTED event type.
	 */
	private void sendPlaybackStarted() {
		//We track playback start event
		JumpKit.insights.track(JKEvent.newInstance(JKPlayerEventType.PLAYBACK_STARTED, this.playerContext()));

		//We track the recommendation effectiveness if not null
		if (recommendationType != null) {
			// Carries the same content id and session as the started event. It is sent only if a
			// type was set before playback first starts.
			JKContextRecommendationEffectiveness contextRecEff = new JKContextRecommendationEffectiveness(contextContent != null ? contextContent.getId() : null, playerContext().getPlaybackSession());
			JumpKit.insights.track(JKEvent.newInstance(recommendationType, contextRecEff));
		}
	}

	public void sendContentToChromecast() {
		JumpKit.insights.trackContentToChromecast(playerContext());
	}

	/**
	 * Only events built after this call include the new content.
	 */
	public void setContextContent(JKContextContent content) {
		contextContent = content;
	}

	public void setRecommendationEffectivenessEventType(JKRecommendationEffectivenessEventType eventType) {
		recommendationType = eventType;
	}

	public void start() {
		playerEventListener = new PlayerEventListener();
		player.addListener(playerEventListener);
	}

	/**
	 * The interval is closed first, so it is tracked before PLAYER_EXIT. The listener is removed
	 * last.
	 */
	public void stop() {
		sendPlaybackIntervalIfNeeded();
		JumpKit.insights.track(JKEvent.newInstance(JKPlayerEventType.PLAYER_EXIT, playerContext()));
		player.removeListener(playerEventListener);
	}

	/**
	 * The timeshift context is captured first. The pending interval is still tracked before the
	 * timeshift event.
	 */
	public void trackTimeshiftEvent(int secondsAhead) {
		JKEvent event = JKEvent.newInstance(JKPlayerEventType.PLAYBACK_TIMESHIFT, playerContextTimeshift(secondsAhead));
		sendPlaybackIntervalIfNeeded();
		JumpKit.insights.track(event);
	}

	private class PlayerEventListener implements Player.Listener {

		@Override
		public void onTracksChanged(Tracks tracks) {
			//Ignoring
		}

		@Override
		public void onLoadingChanged(boolean isLoading) {
			//Ignoring
		}

		@Override
		public void onPlayerError(PlaybackException error) {
			//Close the current playback interval before reporting the error
			sendPlaybackIntervalIfNeeded();

			JumpKit.insights.track(JKEvent.newInstance(JKPlayerEventType.PLAYBACK_ERROR, playerContext()));
		}

		@Override
		public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
			// This runs before the switch, so the start event precedes any pause handling for the
			// same READY state.
			if (!playbackStarted && playbackState == Player.STATE_READY && playWhenReady) {
				sendPlaybackStarted();
				playbackStarted = true;
			}

			// Intervals sent here are measured before the benchmark is updated with this state.
			// For example, READY and playing sets pauseEnabled; a following READY and paused sends
			// the interval and PLAYBACK_PAUSED, then clears the flag.
			switch (playbackState) {
				case Player.STATE_IDLE:
					lastEventWasEnded = false;
					break;
				// Buffering closes the interval that was playing.
				case Player.STATE_BUFFERING:
					lastEventWasEnded = false;
					sendPlaybackIntervalIfNeeded();
					break;
				case Player.STATE_READY:
					lastEventWasEnded = false;

					if (pauseEnabled && !playWhenReady) {
						pauseEnabled = false;
						sendPlaybackIntervalIfNeeded();
						JumpKit.insights.track(JKEvent.newInstance(JKPlayerEventType.PLAYBACK_PAUSED, playerContext()));
					} else {
						pauseEnabled = true;
					}

					break;
				// An interval is flushed on every ENDED state, but PLAYBACK_ENDED goes out only on
				// the first one in a row.
				case Player.STATE_ENDED:
					sendPlaybackIntervalIfNeeded();
					if (!lastEventWasEnded) {
						lastEventWasEnded = true;

						//End of playback
						JumpKit.insights.track(JKEvent.newInstance(JKPlayerEventType.PLAYBACK_ENDED, playerContext()));
					}
					break;
			}

			//We monitor if this event contains a "sync"
			// (either already playing or will start automatically)
			playbackBenchmark.update(playWhenReady, playbackState == Player.STATE_READY);
		}

		public void onSeekProcessed() {
			//Ignoring
		}

		@Override
		public void onPositionDiscontinuity(int reason) {
			player.getPlayerError();
		}

	}

}
