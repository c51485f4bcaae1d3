/*
 * Classifies how an event was raised as MANUAL, AUTOMATIC or VIDEOTRACKING, each with a numeric
 * code from 0 to 2. A second table assigns the application lifecycle events and the error event to
 * AUTOMATIC and most player events to VIDEOTRACKING; fromEvent reads it, and every other event is
 * MANUAL.
 */
package jump.insights.models.track.events;

import java.util.HashMap;
import java.util.Map;

public enum JKEventType {
	MANUAL, AUTOMATIC, VIDEOTRACKING;

	private static Map<JKEventType, Integer> mapper;
	/**
	 * Keyed by event constant; only the listed events have an entry, and absence means MANUAL.
	 */
	private static Map<JKEventSpecification, JKEventType> eventTypeMapping;

	static {
		mapper = new HashMap<>();
		mapper.put(MANUAL, 0);
		mapper.put(AUTOMATIC, 1);
		mapper.put(VIDEOTRACKING, 2);

		// map of specific events with specific event types
		eventTypeMapping = new HashMap<>();
		eventTypeMapping.put(JKApplicationEventType.FOREGROUND, AUTOMATIC);
		eventTypeMapping.put(JKApplicationEventType.TERMINATED, AUTOMATIC);
		eventTypeMapping.put(JKApplicationEventType.BACKGROUND, AUTOMATIC);
		eventTypeMapping.put(JKApplicationEventType.STARTED, AUTOMATIC);

		eventTypeMapping.put(JKErrorEventType.JUMPKIT_ERROR, AUTOMATIC);

		eventTypeMapping.put(JKPlayerEventType.PLAYBACK_BITRATE_STARTED, VIDEOTRACKING);
		eventTypeMapping.put(JKPlayerEventType.PLAYBACK_BITRATE_CHANGED, VIDEOTRACKING);
		eventTypeMapping.put(JKPlayerEventType.PLAYBACK_BUFFERING_INTERVAL, VIDEOTRACKING);
		eventTypeMapping.put(JKPlayerEventType.PLAYBACK_RE_BUFFERING_INTERVAL, VIDEOTRACKING);
		eventTypeMapping.put(JKPlayerEventType.PLAYBACK_STARTED, VIDEOTRACKING);
		eventTypeMapping.put(JKPlayerEventType.PLAYBACK_INTERVAL, VIDEOTRACKING);
		eventTypeMapping.put(JKPlayerEventType.PLAYBACK_PAUSED, VIDEOTRACKING);
		eventTypeMapping.put(JKPlayerEventType.PLAYBACK_ENDED, VIDEOTRACKING);
		eventTypeMapping.put(JKPlayerEventType.PLAYBACK_ERROR, VIDEOTRACKING);
		eventTypeMapping.put(JKPlayerEventType.PLAYER_EXIT, VIDEOTRACKING);
		eventTypeMapping.put(JKPlayerEventType.PLAYBACK_SEEK, VIDEOTRACKING);
		eventTypeMapping.put(JKPlayerEventType.PLAYER_CUSTOM_EVENT, VIDEOTRACKING);
		eventTypeMapping.put(JKPlayerEventType.PLAYBACK_TIMESHIFT, VIDEOTRACKING);
	}

	/**
	 * Unknown codes such as 3 fall back to MANUAL, the same result as code 0.
	 */
	public static JKEventType fromCode(int code) {
		for (Map.Entry<JKEventType, Integer> entry : mapper.entrySet()) {
			if (entry.getValue().equals(code)) {
				return entry.getKey();
			}
		}

		return MANUAL; // default
	}

	/**
	 * Example: JKPlayerEventType.PLAYBACK_PAUSED returns VIDEOTRACKING, while JKMenuEventType.OPEN
	 * has no entry and returns MANUAL, as does PLAYBACK_JW_ERROR, which is not in the table. A
	 * null event also returns MANUAL, since HashMap.get accepts a null key and finds nothing.
	 */
	public static JKEventType fromEvent(JKEventSpecification event) {
		if (eventTypeMapping.get(event) != null)
			return eventTypeMapping.get(event);
		else
			return MANUAL; // default
	}

	public Integer getCode() {
		return mapper.get(this);
	}
}
