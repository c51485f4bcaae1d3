/*
 * Maps each content kind to a fixed number through a static map that is filled when the enum
 * loads.
 */
package jump.insights.models.track.events;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

/**
 * The kind of a piece of content. Found by constant name, by serialized name or, through mapper, by code.
 */
public enum JKContentType {
	@SerializedName("movie") MOVIE,
	@SerializedName("episode") EPISODE,
	@SerializedName("live") LIVE,
	@SerializedName("catchup") CATCHUP,
	@SerializedName("recording") RECORDING;

	private static Map<JKContentType, Integer> mapper;

	static {
		mapper = new HashMap<>();
		mapper.put(MOVIE, 1);
		mapper.put(EPISODE, 2);
		mapper.put(LIVE, 3);
		mapper.put(CATCHUP, 4);
		mapper.put(RECORDING, 5);
	}

	/**
	 * Every constant is in mapper, so this never returns null; CATCHUP gives 4, and Gson writes it
	 * as "catchup".
	 */
	public Integer getCode() {
		return mapper.get(this);
	}
}
