/*
 * Holds the shared fields of a player analytics event and maps each player kind to a numeric code.
 * Subclasses call a constructor and then setContextData to attach their own payload object. The
 * player kind is stored twice: as the Type for Java callers and as an Integer for serialization,
 * since Gson skips the transient Type field.
 */
package jump.insights.models.contextinformation;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JKPlayerEventContext {
	/**
	 * Single-value payload: each constructor fills exactly one of the three boxed fields and
	 * leaves the other two null.
	 */
	public static class JKContextData {
		@Expose
		String stringValue;
		@Expose
		Long longValue;
		@Expose
		Integer intValue;

		public JKContextData(String value) {
			super();
			this.stringValue = value;
		}

		public JKContextData(int value) {
			super();
			this.intValue = value;
		}

		public JKContextData(long value) {
			super();
			this.longValue = value;
		}
	}

	public enum Type {
		UNKNOWN, NATIVE, COMCAST, EXOPLAYER, BRIGHTCOVE, JWPLAYER;

		private static Map<Type, Integer> mapper;
		static {
			mapper = new HashMap<Type, Integer>();
			mapper.put(UNKNOWN, 0);
			mapper.put(NATIVE, 1);
			mapper.put(COMCAST, 2);
			mapper.put(EXOPLAYER, 3);
			mapper.put(BRIGHTCOVE, 4);
			mapper.put(JWPLAYER, 5);
		}

		/**
		 * Linear scan over the code table; a code with no entry, such as 9, yields UNKNOWN rather
		 * than null.
		 */
		public static Type fromCode(int code) {
			for (Map.Entry<Type, Integer> entry : mapper.entrySet()) {
				if (entry.getValue().equals(code)) {
					return entry.getKey();
				}
			}

			return UNKNOWN;
		}

		public Integer getCode() {
			return mapper.get(this);
		}
	}

	/**
	 * Transient, so Gson leaves it out; the serialized form carries only the integer playerType.
	 */
	private transient Type type;
	private Integer playerType;
	/**
	 * Written to JSON under the key currentTime instead of the field name.
	 */
	@SerializedName("currentTime")
	private long currentPlaybackTime;
	private long totalTime;
	private String contentId;
	private String playbackSession;
	/**
	 * Typed as Object so each subclass can attach its own payload class; null until setContextData
	 * is called.
	 */
	private Object contextData;
	private JKContextContent content;
	private String subscriptionPackageId;

	public JKPlayerEventContext(Type playerType) {
		super();
		this.type = playerType;
		this.playerType = playerType.getCode();
	}

	public JKPlayerEventContext(Type playerType, JKContextContent content, long currentPlaybackTime, long totalTime, String contentID,
			String playbackSession) {
		super();
		this.type = playerType;
		this.playerType = playerType.getCode();
		this.currentPlaybackTime = currentPlaybackTime;
		this.totalTime = totalTime;
		this.contentId = contentID;
		this.playbackSession = playbackSession;
		this.content = content;

		// This form leaves the package id null; use the seven-argument constructor or the setter
		// to supply one.
		this.subscriptionPackageId = null;
	}

	public JKPlayerEventContext(Type playerType, JKContextContent content, long currentPlaybackTime, long totalTime, String contentID,
			String playbackSession, String subscriptionPackageId) {
		super();
		this.type = playerType;
		this.playerType = playerType.getCode();
		this.currentPlaybackTime = currentPlaybackTime;
		this.totalTime = totalTime;
		this.contentId = contentID;
		this.playbackSession = playbackSession;
		this.content = content;

		this.subscriptionPackageId = subscriptionPackageId;
	}

	public JKContextContent getContent() {
		return content;
	}

	public String getContentId() {
		return contentId;
	}

	public Object getContextData() {
		return this.contextData;
	}

	public long getCurrentPlaybackTime() {
		return currentPlaybackTime;
	}

	public String getPlaybackSession() {
		return playbackSession;
	}

	public Type getPlayerType() {
		return type;
	}

	public String getSubscriptionPackageId() {
		return subscriptionPackageId;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setContent(JKContextContent content) {
		this.content = content;
	}

	public void setContextData(Object contextData) {
		this.contextData = contextData;
	}

	public void setPlaybackSession(String playbackSession) {
		this.playbackSession = playbackSession;
	}

	/**
	 * Changes only the serialized code; the enum returned by getPlayerType keeps the value given
	 * at construction, so the two can hold different kinds.
	 */
	public void setPlayerType(Integer playerType) {
		this.playerType = playerType;
	}

	public void setSubscriptionPackageId(String subscriptionPackageId) {
		this.subscriptionPackageId = subscriptionPackageId;
	}
}
