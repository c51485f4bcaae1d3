/*
 * Gives push registration events codes in the 13000s through a static map filled at class load;
 * getCode answers for the JKEventSpecification interface.
 */
package jump.insights.models.track.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JKPushNotificationEventType implements JKEventSpecification {
	REGISTER, UNREGISTER;

	private static Map<JKEventSpecification, Integer> mapper;

	static {
		mapper = new HashMap<>();
		// These codes must stay the same as the ones in JKEventSpecification.Utils, which keeps
		// its own copy.
		mapper.put(REGISTER, 13001);
		mapper.put(UNREGISTER, 13002);
	}

	/**
	 * Returns the highest code of this group, here 13002.
	 */
	public static Integer getLastCode() {
		return Collections.max(mapper.values());
	}

	/**
	 * Both constants are mapped, so this never returns null; REGISTER gives 13001.
	 */
	@Override
	public Integer getCode() {
		return mapper.get(this);
	}
}
