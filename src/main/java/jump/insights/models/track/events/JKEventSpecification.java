/*
 * Common contract for every event enum: each returns its numeric code. The nested Utils class
 * keeps one table of all known events across the groups, so a code read back can be turned into
 * the right constant without knowing its group. Its entries repeat the per-enum tables, so a code
 * added to one enum must also be added here or fromCode will not find it.
 */
package jump.insights.models.track.events;

import java.util.HashMap;
import java.util.Map;

public interface JKEventSpecification {
    Integer getCode();

    /**
     * Static table filled once on class load; keys are constants from different enums, which stay
     * distinct even when names repeat, as with CONTENT_SELECTED in the EPG and recordings groups.
     */
    class Utils {
        // codes of all known events
        private static HashMap<JKEventSpecification, Integer> mapper;

        static {
            mapper = new HashMap<>();
            mapper.put(JKUserEventType.REGISTRATION, 1001);
            mapper.put(JKUserEventType.LOGIN, 1002);
            mapper.put(JKUserEventType.LOGOUT, 1003);
            mapper.put(JKUserEventType.CANCELLATION, 1004);
            mapper.put(JKUserEventType.CHOSE_USER_PROFILE, 1005);

            mapper.put(JKApplicationEventType.STARTED, 2001);
            mapper.put(JKApplicationEventType.BACKGROUND, 2002);
            mapper.put(JKApplicationEventType.FOREGROUND, 2003);
            mapper.put(JKApplicationEventType.TERMINATED, 2004);

            mapper.put(JKMenuEventType.OPEN, 3001);
            mapper.put(JKMenuEventType.CLOSE, 3002);
            mapper.put(JKMenuEventType.ITEM_SELECTION, 3003);

            mapper.put(JKNavigationEventType.HOME, 4001);
            mapper.put(JKNavigationEventType.ALL_GENRES_PAGE, 4002);
            mapper.put(JKNavigationEventType.CATEGORY, 4003);
            mapper.put(JKNavigationEventType.SUBCATEGORY, 4004);
            mapper.put(JKNavigationEventType.GENRE, 4005);
            mapper.put(JKNavigationEventType.CONTENT_DETAILS, 4006);
            mapper.put(JKNavigationEventType.EPG, 4007);
            mapper.put(JKNavigationEventType.LIVE, 4008);
            mapper.put(JKNavigationEventType.LINEAR_TV, 4009);
            mapper.put(JKNavigationEventType.LAPSED, 4010);
            mapper.put(JKNavigationEventType.CATCHUP, 4011);
            mapper.put(JKNavigationEventType.RECORDINGS, 4012);
            mapper.put(JKNavigationEventType.PROMOTION_PAGE, 4013);


            mapper.put(JKEpgEventType.CONTENT_CHANGED, 5001);
            mapper.put(JKEpgEventType.CONTENT_SELECTED, 5002);

            mapper.put(JKRecordingsEventType.CONTENT_SELECTED, 6001);
            mapper.put(JKRecordingsEventType.FULL_CONTENT_SELECTED, 6002);

            mapper.put(JKLinearTVEventType.CHANNEL_CHANGED, 7001);

            mapper.put(JKClickEventType.PLAY_BUTTON, 8001);
            mapper.put(JKClickEventType.PROMOTION_BANNER, 8002);
            mapper.put(JKClickEventType.PROMOTION, 8003);

            mapper.put(JKPurchaseEventType.ITEM, 9001);
            mapper.put(JKPurchaseEventType.UPGRADE_PLAN, 9002);

            // Player codes run from 10001 to 10014; there is no 11000 block, and errors sit at
            // 110001.
            mapper.put(JKPlayerEventType.PLAYBACK_BITRATE_STARTED, 10001);
            mapper.put(JKPlayerEventType.PLAYBACK_BITRATE_CHANGED, 10002);
            mapper.put(JKPlayerEventType.PLAYBACK_BUFFERING_INTERVAL, 10003);
            mapper.put(JKPlayerEventType.PLAYBACK_RE_BUFFERING_INTERVAL, 10004);
            mapper.put(JKPlayerEventType.PLAYBACK_STARTED, 10005);
            mapper.put(JKPlayerEventType.PLAYBACK_INTERVAL, 10006);
            mapper.put(JKPlayerEventType.PLAYBACK_PAUSED, 10007);
            mapper.put(JKPlayerEventType.PLAYBACK_ENDED, 10008);
            mapper.put(JKPlayerEventType.PLAYBACK_ERROR, 10009);
            mapper.put(JKPlayerEventType.PLAYER_EXIT, 10010);
            mapper.put(JKPlayerEventType.PLAYBACK_SEEK, 10011);
            mapper.put(JKPlayerEventType.PLAYER_CUSTOM_EVENT, 10012);
            mapper.put(JKPlayerEventType.PLAYBACK_TIMESHIFT, 10013);
            mapper.put(JKPlayerEventType.PLAYBACK_JW_ERROR, 10014);

            // Search codes use the 12000 block, matching JKCategory.SEARCH.
            mapper.put(JKSearchEventType.SEARCHED_CONTENT, 12001);
            mapper.put(JKSearchEventType.SEARCH_RESULT_CLICKED, 12002);

            mapper.put(JKPushNotificationEventType.REGISTER, 13001);
            mapper.put(JKPushNotificationEventType.UNREGISTER, 13002);

            // The error event's six-digit code lands in category 110000 under
            // JKCategory.fromEvent.
            mapper.put(JKErrorEventType.JUMPKIT_ERROR, 110001);

            mapper.put(JKRecommendationEffectivenessEventType.IMPRESSED, 14001);
            mapper.put(JKRecommendationEffectivenessEventType.CLICKED, 14002);
            mapper.put(JKRecommendationEffectivenessEventType.PLAYED, 14003);
        }

        /**
         * Scans every entry comparing with equals, so a null code or an unlisted one such as 11001
         * matches nothing and returns REGISTRATION. Every code in the table is distinct, so
         * HashMap iteration order does not change the result.
         */
        public static JKEventSpecification fromCode(Integer code) {
            for (Map.Entry<JKEventSpecification, Integer> entry : mapper.entrySet()) {
                if (entry.getValue().equals(code)) {
                    return entry.getKey();
                }
            }

            // The fallback is a real event, so an unknown code comes back the same as 1001.
            return JKUserEventType.REGISTRATION; // default
        }
    }
}
