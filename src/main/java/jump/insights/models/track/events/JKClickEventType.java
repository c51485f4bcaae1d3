/*
 * Numbers click events in the 8000 block; getCode looks up the constant's entry and getLastCode
 * takes the maximum of the table, 8003, which matches the shared Utils table.
 */
package jump.insights.models.track.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JKClickEventType implements JKEventSpecification {
    PLAY_BUTTON, PROMOTION_BANNER, PROMOTION;

    private static Map<JKEventSpecification, Integer> mapper;

    static {
        mapper = new HashMap<>();
        mapper.put(PLAY_BUTTON, 8001);
        mapper.put(PROMOTION_BANNER, 8002);
        mapper.put(PROMOTION, 8003);
    }

    public static Integer getLastCode() {
        return Collections.max(mapper.values());
    }

    @Override
    public Integer getCode() {
        return mapper.get(this);
    }
}
