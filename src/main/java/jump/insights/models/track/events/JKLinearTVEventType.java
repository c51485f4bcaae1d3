/*
 * Numbers the one linear TV event, 7001, so getLastCode returns that single value and
 * JKCategory.fromEvent maps it to LINEARTV.
 */
package jump.insights.models.track.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JKLinearTVEventType implements JKEventSpecification {
	CHANNEL_CHANGED;

	private static Map<JKEventSpecification, Integer> mapper;

	static {
		mapper = new HashMap<>();
		mapper.put(CHANNEL_CHANGED, 7001);
	}

	public static Integer getLastCode() {
		return Collections.max(mapper.values());
	}

	@Override
	public Integer getCode() {
		return mapper.get(this);
	}
}
