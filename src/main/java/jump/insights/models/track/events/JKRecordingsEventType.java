/*
 * Gives recording events codes in the 6000s through a static map filled when the enum loads;
 * getCode answers for the JKEventSpecification interface.
 */
package jump.insights.models.track.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JKRecordingsEventType implements JKEventSpecification {
	CONTENT_SELECTED, FULL_CONTENT_SELECTED;

	private static Map<JKEventSpecification, Integer> mapper;

	static {
		mapper = new HashMap<>();
		// These codes must stay the same as the ones in JKEventSpecification.Utils, which keeps
		// its own copy.
		mapper.put(CONTENT_SELECTED, 6001);
		mapper.put(FULL_CONTENT_SELECTED, 6002);
	}

	/**
	 * Returns the highest code of this group, here 6002.
	 */
	public static Integer getLastCode() {
		return Collections.max(mapper.values());
	}

	/**
	 * Both constants are mapped, so this never returns null; FULL_CONTENT_SELECTED gives 6002, one
	 * above CONTENT_SELECTED.
	 */
	@Override
	public Integer getCode() {
		return mapper.get(this);
	}
}
