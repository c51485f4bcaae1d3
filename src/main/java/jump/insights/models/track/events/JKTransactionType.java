/*
 * Maps each payment kind to a number from 1 to 4 through a static map filled when the enum loads.
 */
package jump.insights.models.track.events;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

/**
 * How a piece of content is paid for. Found by constant name, by serialized name or, through mapper, by code.
 */
public enum JKTransactionType {
	@SerializedName("free") FREE,
	@SerializedName("subscription") SUBSCRIPTION,
	@SerializedName("rental") RENTAL,
	@SerializedName("purchase") PURCHASE;

	private static Map<JKTransactionType, Integer> mapper;

	static {
		mapper = new HashMap<>();
		mapper.put(FREE, 1);
		mapper.put(SUBSCRIPTION, 2);
		mapper.put(RENTAL, 3);
		mapper.put(PURCHASE, 4);
	}

	/**
	 * Never null, since every constant is mapped; RENTAL gives 3, while Gson writes it as
	 * "rental".
	 */
	public Integer getCode() {
		return mapper.get(this);
	}
}
