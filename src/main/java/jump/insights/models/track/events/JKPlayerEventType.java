/*
 * Gives each player event a numeric code in the 10000s, kept in a static map that is filled when
 * the enum class loads. getCode reads that map on behalf of the JKEventSpecification interface,
 * and getLastCode takes the highest value in it.
 */
package jump.insights.models.track.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JKPlayerEventType implements JKEventSpecification {
	PLAYBACK_BITRATE_STARTED, PLAYBACK_BITRATE_CHANGED, PLAYBACK_BUFFERING_INTERVAL, PLAYBACK_RE_BUFFERING_INTERVAL, PLAYBACK_STARTED, PLAYBACK_INTERVAL, PLAYBACK_PAUSED, PLAYBACK_ENDED, PLAYBACK_ERROR, PLAYER_EXIT, PLAYBACK_SEEK, PLAYER_CUSTOM_EVENT, PLAYBACK_TIMESHIFT, PLAYBACK_JW_ERROR;

	private static Map<JKEventSpecification, Integer> mapper;

	static {
		mapper = new HashMap<>();
		// These codes must stay the same as the ones in JKEventSpecification.Utils, which keeps
		// its own copy.
		mapper.put(PLAYBACK_BITRATE_STARTED, 10001);
		// Codes run one by one in constant order, from 10001 to 10014; getLastCode follows
		// whatever entry is highest.
		mapper.put(PLAYBACK_BITRATE_CHANGED, 10002);
		mapper.put(PLAYBACK_BUFFERING_INTERVAL, 10003);
		mapper.put(PLAYBACK_RE_BUFFERING_INTERVAL, 10004);
		mapper.put(PLAYBACK_STARTED, 10005);
		mapper.put(PLAYBACK_INTERVAL, 10006);
		mapper.put(PLAYBACK_PAUSED, 10007);
		mapper.put(PLAYBACK_ENDED, 10008);
		mapper.put(PLAYBACK_ERROR, 10009);
		mapper.put(PLAYER_EXIT, 10010);
		mapper.put(PLAYBACK_SEEK, 10011);
		mapper.put(PLAYER_CUSTOM_EVENT, 10012);
		mapper.put(PLAYBACK_TIMESHIFT, 10013);
		mapper.put(PLAYBACK_JW_ERROR, 10014);
	}

	/**
	 * Returns the highest code of this group, here 10014.
	 */
	public static Integer getLastCode() {
		// Collections.max scans every value, so the result depends on the entries, not on constant
		// order; it would throw on an empty map.
		return Collections.max(mapper.values());
	}

	@Override
	public Integer getCode() {
		return mapper.get(this);
	}
}
