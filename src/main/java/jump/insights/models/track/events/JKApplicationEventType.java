/*
 * Numbers application lifecycle events in the 2000 block, matching the entries in the shared table
 * of JKEventSpecification.Utils; getLastCode returns the largest value, here 2004.
 */
package jump.insights.models.track.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JKApplicationEventType implements JKEventSpecification {
	STARTED, BACKGROUND, FOREGROUND, TERMINATED;

	private static Map<JKEventSpecification, Integer> mapper;

	static {
		mapper = new HashMap<>();
		mapper.put(STARTED, 2001);
		mapper.put(BACKGROUND, 2002);
		mapper.put(FOREGROUND, 2003);
		mapper.put(TERMINATED, 2004);
	}

	public static Integer getLastCode() {
		return Collections.max(mapper.values());
	}

	@Override
	public Integer getCode() {
		return mapper.get(this);
	}
}
