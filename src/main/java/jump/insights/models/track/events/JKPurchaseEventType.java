/*
 * Gives each purchase event a numeric code in the 9000s through a static map filled at class load;
 * getCode serves the JKEventSpecification interface.
 */
package jump.insights.models.track.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JKPurchaseEventType implements JKEventSpecification {
	ITEM, UPGRADE_PLAN;

	private static Map<JKEventSpecification, Integer> mapper;

	static {
		mapper = new HashMap<>();
		// These codes must stay the same as the ones in JKEventSpecification.Utils, which keeps
		// its own copy.
		mapper.put(ITEM, 9001);
		mapper.put(UPGRADE_PLAN, 9002);
	}

	/**
	 * Returns the highest code of this group, here 9002.
	 */
	public static Integer getLastCode() {
		return Collections.max(mapper.values());
	}

	/**
	 * Every constant has an entry, so this never returns null; UPGRADE_PLAN gives 9002.
	 */
	@Override
	public Integer getCode() {
		return mapper.get(this);
	}
}
