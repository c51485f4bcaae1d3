/*
 * Groups events into categories by the thousands block of their numeric code and converts between
 * category and code in both directions.
 */
package jump.insights.models.track.categories;

import java.util.HashMap;
import java.util.Map;

import jump.insights.models.track.events.JKEventSpecification;

public enum JKCategory {
	USER, APPLICATION, MENU, NAVIGATION, EPG, RECORDINGS, LINEARTV, CLICK, PURCHASE, PLAYER, SEARCH, PUSH_NOTIFICATION, JUMPKIT_ERROR, RECOMMENDATION_EFFECTIVENESS;

	private static Map<JKCategory, Integer> mapper;

	static {
		mapper = new HashMap<>();
		mapper.put(USER, 1000);
		mapper.put(APPLICATION, 2000);
		mapper.put(MENU, 3000);
		mapper.put(NAVIGATION, 4000);
		mapper.put(EPG, 5000);
		mapper.put(RECORDINGS, 6000);
		mapper.put(LINEARTV, 7000);
		mapper.put(CLICK, 8000);
		mapper.put(PURCHASE, 9000);
		mapper.put(PLAYER, 10000);
		// Error events have six-digit codes (110001), so their category is 110000.
		mapper.put(JUMPKIT_ERROR, 110000);
		mapper.put(SEARCH, 12000);
		mapper.put(PUSH_NOTIFICATION, 13000);
		mapper.put(RECOMMENDATION_EFFECTIVENESS, 14000);
	}

	/**
	 * Linear scan of the table; any code with no entry falls back to USER rather than failing.
	 */
	public static JKCategory fromCode(int code) {
		for (Map.Entry<JKCategory, Integer> entry : mapper.entrySet()) {
			if (entry.getValue().equals(code)) {
				return entry.getKey();
			}
		}

		return USER; // default
	}

	/**
	 * Example: event code 10005 becomes 10000 and maps to PLAYER, and 110001 becomes 110000 and
	 * maps to JUMPKIT_ERROR. A code with fewer than three digits makes replace throw.
	 */
	public static JKCategory fromEvent(JKEventSpecification event) {
		StringBuilder sb = new StringBuilder(event.getCode().toString());

		// the category code is the event code with its last three digits zeroed
		sb.replace(sb.length() - 3, sb.length(), "000");

		return JKCategory.fromCode(Integer.parseInt(sb.toString()));
	}

	public Integer getCode() {
		return mapper.get(this);
	}
}
