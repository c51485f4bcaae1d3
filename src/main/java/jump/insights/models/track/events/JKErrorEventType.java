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
	 * Reads the map, so it returns 110001, whereas getCode() for the same constant returns 0.
	 */
	public static Integer getLastCode() {
		return Collections.max(mapper.values());
	}

	@Override
	public Integer getCode() {
		// Returns 0 instead of the mapped 110001, so callers see a different value from
		// getLastCode().
		return 0;
	}
}
