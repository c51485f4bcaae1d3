/*
 * Gives search events codes in the 12000s through a static map filled when the enum loads; getCode
 * answers for the JKEventSpecification interface.
 */
package jump.insights.models.track.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JKSearchEventType implements JKEventSpecification {
	SEARCHED_CONTENT, SEARCH_RESULT_CLICKED;

	private static Map<JKEventSpecification, Integer> mapper;

	static {
		mapper = new HashMap<>();
		// These codes must stay the same as the ones in JKEventSpecification.Utils, which keeps
		// its own copy.
		mapper.put(SEARCHED_CONTENT, 12001);
		mapper.put(SEARCH_RESULT_CLICKED, 12002);
	}

	/**
	 * Returns the highest code of this group, here 12002.
	 */
	public static Integer getLastCode() {
		return Collections.max(mapper.values());
	}

	/**
	 * Both constants are mapped, so the result is never null; SEARCH_RESULT_CLICKED gives 12002,
	 * one above SEARCHED_CONTENT.
	 */
	@Override
	public Integer getCode() {
		return mapper.get(this);
	}
}
