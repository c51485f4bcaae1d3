/*
 * Gives user account events codes in the 1000s through a static map filled when the enum loads;
 * getCode answers for the JKEventSpecification interface.
 */
package jump.insights.models.track.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JKUserEventType implements JKEventSpecification {
	REGISTRATION, LOGIN, LOGOUT, CANCELLATION, CHOSE_USER_PROFILE;

	private static Map<JKEventSpecification, Integer> mapper;

	static {
		mapper = new HashMap<>();
		// These codes must stay the same as the ones in JKEventSpecification.Utils, which keeps
		// its own copy.
		mapper.put(REGISTRATION, 1001);
		mapper.put(LOGIN, 1002);
		mapper.put(LOGOUT, 1003);
		mapper.put(CANCELLATION, 1004);
		mapper.put(CHOSE_USER_PROFILE, 1005);
	}

	/**
	 * Returns the highest code of this group, here 1005.
	 */
	public static Integer getLastCode() {
		// Scans all values, so it gives 1005 even though the map itself keeps no order.
		return Collections.max(mapper.values());
	}

	/**
	 * Every constant is mapped, so this never returns null; LOGOUT gives 1003.
	 */
	@Override
	public Integer getCode() {
		return mapper.get(this);
	}
}
