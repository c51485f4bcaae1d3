package jump.exoplayerextension;

import com.google.android.exoplayer2.ExoPlayer;

import jump.exoplayerextension.services.insights.ExoPlayerTracker;
import jump.insights.models.contextinformation.JKContextContent;
import jump.insights.models.track.events.JKRecommendationEffectivenessEventType;

public class JumpKit {
	/**
	 * All state is static, so only one tracked player exists at a time.
	 */
	public static class insights {

		/**
		 * Cached so values set before a player is attached are applied to a later tracker.
		 */
		private static JKContextContent contextContent;
		private static ExoPlayerTracker exoPlayerTracker;
		private static JKRecommendationEffectivenessEventType recommendationEventType;

		public static void sendContentToChromecast() {
			if (JumpKit.insights.exoPlayerTracker != null)
				JumpKit.insights.exoPlayerTracker.sendContentToChromecast();
		}

		/**
		 * Applies to the current tracker too, so content can change while playing.
		 */
		public static void setContentInfo(JKContextContent contextContent) {
			JumpKit.insights.contextContent = contextContent;
			if (exoPlayerTracker != null)
				exoPlayerTracker.setContextContent(contextContent);
		}

		/**
		 * Convenience method to indicate a user was recommended an item to play from the video player.
		 * It will be cached and used for the tracking of events that are produced by the video
		 * player.
		 *
		 * @param eventType
		 */
		public static void setRecommendationEffectivenesEventType(JKRecommendationEffectivenessEventType eventType) {
			JumpKit.insights.recommendationEventType = eventType;
			if (JumpKit.insights.exoPlayerTracker != null)
				JumpKit.insights.exoPlayerTracker.setRecommendationEffectivenessEventType(eventType);
		}

		/**
		 * Activates playback tracking for the given player, or stops it when the player is null
		 *
		 * @param exoPlayer
		 */
		public static void setVideoPlayer(ExoPlayer exoPlayer) {
			// Each call creates a fresh tracker with a new playback session; a previous tracker is
			// replaced without stop() being called.
			if (exoPlayer != null) {
				exoPlayerTracker = new ExoPlayerTracker(exoPlayer);

				// Cached values must be applied before start() so the first events carry them.
				if (contextContent != null)
					exoPlayerTracker.setContextContent(contextContent);

				if (recommendationEventType != null)
					exoPlayerTracker.setRecommendationEffectivenessEventType(recommendationEventType);

				exoPlayerTracker.start();
			} else {
				if (exoPlayerTracker != null) {
					// stop() sends the final interval and exit events while the tracker still has
					// its listener.
					exoPlayerTracker.stop();
					exoPlayerTracker = null;
				}
				// Content is cleared but the recommendation type is kept for the next player.
				contextContent = null;
			}
		}

		public static void trackTimeshiftEvent(int secondsAhead) {
			if (exoPlayerTracker != null)
				exoPlayerTracker.trackTimeshiftEvent(secondsAhead);
		}

	}

}
