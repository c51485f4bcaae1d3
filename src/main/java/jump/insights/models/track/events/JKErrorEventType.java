/*
 * Holds the single error event, whose six-digit code 110001 puts it in the JUMPKIT_ERROR category
 * at 110000 instead of following the four-digit thousands pattern of the other groups.
 */
package jump.insights.models.track.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JKErrorEventType implements JKEventSpecification {
	JUMPKIT_ERROR;

	private static Map<JKEventSpecification, Integer> mapper;

	static {
		mapper = new HashMap<>();
		mapper.put(JUMPKIT_ERROR, 110001);
	}

	/**
	 * Returns the highest code of this group, here 110001.
	 */
	public static Integer getLastCode() {
		return Collections.max(mapper.values());
	}

	@Override
	public Integer getCode() {
		return mapper.get(this);
	}
}
