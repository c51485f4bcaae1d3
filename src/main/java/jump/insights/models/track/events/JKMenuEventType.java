/*
 * Numbers menu events in the 3000 block through a per-enum lookup table; getLastCode gives 3003,
 * and the same codes appear in the shared Utils table.
 */
package jump.insights.models.track.events;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum JKMenuEventType implements JKEventSpecification {
    OPEN, CLOSE, ITEM_SELECTION;

    private static Map<JKEventSpecification, Integer> mapper;

    static {
        mapper = new HashMap<>();
        mapper.put(OPEN, 3001);
        mapper.put(CLOSE, 3002);
        mapper.put(ITEM_SELECTION, 3003);
    }

    public static Integer getLastCode() {
        return Collections.max(mapper.values());
    }

    @Override
    public Integer getCode() {
        return mapper.get(this);
    }
}
