/*
 * Gives recommendation events codes in the 14000s through a static map filled when the enum loads;
 * getCode answers for the JKEventSpecification interface.
 */
package jump.insights.models.track.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JKRecommendationEffectivenessEventType implements JKEventSpecification {
	IMPRESSED, CLICKED, PLAYED;

	private static Map<JKEventSpecification, Integer> mapper;

	static {
		mapper = new HashMap<>();
		// These codes must stay the same as the ones in JKEventSpecification.Utils, which keeps
		// its own copy.
		mapper.put(IMPRESSED, 14001);
		mapper.put(CLICKED, 14002);
		mapper.put(PLAYED, 14003);
	}

	/**
	 * Returns the highest code of this group, here 14003.
	 */
	public static Integer getLastCode() {
		return Collections.max(mapper.values());
	}

	/**
	 * Every constant is mapped, so the result is never null; CLICKED gives 14002, between
	 * IMPRESSED and PLAYED.
	 */
	@Override
	public Integer getCode() {
		return mapper.get(this);
	}
}
