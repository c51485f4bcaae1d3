/*
 * Wraps one analytics event as an integer event code, a category code derived from it, an id,
 * metadata and an untyped context payload, and checks that the payload fits the event. A static
 * table, filled once when the class loads, maps each supported event specification to the exact
 * context class it expects. isValid and parseContextInformation both consult that table after
 * turning a code back into its specification with JKEventSpecification.Utils.fromCode. newInstance
 * is the checked way to build an event: it sets the event (which also sets the category), then the
 * context, and returns the instance only if isValid passes.
 */
package jump.insights.models.api;

import java.util.HashMap;
import java.util.Map;

import jump.conversion.models.api.metadata.Metadata;
import jump.insights.models.contextinformation.JKContextCategory;
import jump.insights.models.contextinformation.JKContextChannel;
import jump.insights.models.contextinformation.JKContextContent;
import jump.insights.models.contextinformation.JKContextDateTime;
import jump.insights.models.contextinformation.JKContextGenre;
import jump.insights.models.contextinformation.JKContextMenu;
import jump.insights.models.contextinformation.JKContextMenuItem;
import jump.insights.models.contextinformation.JKContextPlan;
import jump.insights.models.contextinformation.JKContextPromotion;
import jump.insights.models.contextinformation.JKContextPurchasedItem;
import jump.insights.models.contextinformation.JKContextPushNotificationRegister;
import jump.insights.models.contextinformation.JKContextPushNotificationUnregister;
import jump.insights.models.contextinformation.JKContextRecommendationEffectiveness;
import jump.insights.models.contextinformation.JKContextSubcategory;
import jump.insights.models.contextinformation.JKContextUserInfo;
import jump.insights.models.contextinformation.JKContextUserProfileInfo;
import jump.insights.models.contextinformation.JKJWPlayerContextError;
import jump.insights.models.contextinformation.JKPlayerContextBitRate;
import jump.insights.models.contextinformation.JKPlayerContextTimeInterval;
import jump.insights.models.contextinformation.JKPlayerContextTimeshift;
import jump.insights.models.contextinformation.JKPlayerEventContext;
import jump.insights.models.track.categories.JKCategory;
import jump.insights.models.track.events.JKApplicationEventType;
import jump.insights.models.track.events.JKClickEventType;
import jump.insights.models.track.events.JKEpgEventType;
import jump.insights.models.track.events.JKEventSpecification;
import jump.insights.models.track.events.JKLinearTVEventType;
import jump.insights.models.track.events.JKMenuEventType;
import jump.insights.models.track.events.JKNavigationEventType;
import jump.insights.models.track.events.JKPlayerEventType;
import jump.insights.models.track.events.JKPurchaseEventType;
import jump.insights.models.track.events.JKPushNotificationEventType;
import jump.insights.models.track.events.JKRecommendationEffectivenessEventType;
import jump.insights.models.track.events.JKRecordingsEventType;
import jump.insights.models.track.events.JKUserEventType;
import com.google.gson.Gson;
import jump.utilities.Logger;

/**
 * Fields are public and also have getters and setters; only setEvent keeps category in step with
 * event, while writing the event field directly leaves category unchanged.
 */
public class JKEvent {

    // Properties

    public int category;
    /**
     * Declared as Object because the expected type depends on the event; isValid compares its
     * runtime class with the mapped class, and null is the only accepted value for events with no
     * mapping.
     */
    public Object contextInformation;
    /**
     * Holds the numeric code of a JKEventSpecification, not the specification itself; every lookup
     * converts it back with fromCode.
     */
    public int event;
    /**
     * Neither factory sets it, so a new instance keeps 0 until setId is called.
     */
    public long id;
    /**
     * Left null by newInstance; callers attach it with setMetadata.
     */
    public Metadata metadata;

    // Static Variables

    public final static Gson gson = new Gson();
    /**
     * Keys are specification constants and values are the one class accepted as context for that
     * event; several events share a class, e.g. every application event uses JKContextDateTime. An
     * event missing from the table is treated as taking no context at all. The map is filled once
     * in the static block and only read afterwards.
     */
    private static Map<JKEventSpecification, Class> contextInformationMapper = new HashMap<>();

    // Static Constructors

    static {
        // A new event gets payload checking and JSON parsing only once a line here maps it;
        // registration, login, logout and cancellation all share the same user payload class.
        contextInformationMapper.put(JKUserEventType.REGISTRATION, JKContextUserInfo.class);
        contextInformationMapper.put(JKUserEventType.LOGIN, JKContextUserInfo.class);
        contextInformationMapper.put(JKUserEventType.LOGOUT, JKContextUserInfo.class);
        contextInformationMapper.put(JKUserEventType.CANCELLATION, JKContextUserInfo.class);
        contextInformationMapper.put(JKUserEventType.CHOSE_USER_PROFILE, JKContextUserProfileInfo.class);
        contextInformationMapper.put(JKApplicationEventType.STARTED, JKContextDateTime.class);
        contextInformationMapper.put(JKApplicationEventType.BACKGROUND, JKContextDateTime.class);
        contextInformationMapper.put(JKApplicationEventType.FOREGROUND, JKContextDateTime.class);
        contextInformationMapper.put(JKApplicationEventType.TERMINATED, JKContextDateTime.class);
        contextInformationMapper.put(JKMenuEventType.OPEN, JKContextMenu.class);
        contextInformationMapper.put(JKMenuEventType.CLOSE, JKContextMenu.class);
        contextInformationMapper.put(JKMenuEventType.ITEM_SELECTION, JKContextMenuItem.class);
        contextInformationMapper.put(JKNavigationEventType.CATEGORY, JKContextCategory.class);
        contextInformationMapper.put(JKNavigationEventType.SUBCATEGORY, JKContextSubcategory.class);
        contextInformationMapper.put(JKNavigationEventType.GENRE, JKContextGenre.class);
        contextInformationMapper.put(JKNavigationEventType.CONTENT_DETAILS, JKContextContent.class);
        contextInformationMapper.put(JKNavigationEventType.PROMOTION_PAGE, JKContextPromotion.class);
        contextInformationMapper.put(JKEpgEventType.CONTENT_CHANGED, JKContextContent.class);
        contextInformationMapper.put(JKEpgEventType.CONTENT_SELECTED, JKContextContent.class);
        contextInformationMapper.put(JKRecordingsEventType.CONTENT_SELECTED, JKContextContent.class);
        contextInformationMapper.put(JKRecordingsEventType.FULL_CONTENT_SELECTED, JKContextContent.class);
        contextInformationMapper.put(JKLinearTVEventType.CHANNEL_CHANGED, JKContextChannel.class);
        contextInformationMapper.put(JKClickEventType.PLAY_BUTTON, JKContextContent.class);
        contextInformationMapper.put(JKClickEventType.PROMOTION_BANNER, JKContextContent.class);
        contextInformationMapper.put(JKClickEventType.PROMOTION, JKContextContent.class);
        contextInformationMapper.put(JKPurchaseEventType.ITEM, JKContextPurchasedItem.class);
        contextInformationMapper.put(JKPurchaseEventType.UPGRADE_PLAN, JKContextPlan.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYBACK_BITRATE_STARTED, JKPlayerContextBitRate.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYBACK_BITRATE_CHANGED, JKPlayerContextBitRate.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYBACK_BUFFERING_INTERVAL, JKPlayerContextTimeInterval.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYBACK_RE_BUFFERING_INTERVAL, JKPlayerContextTimeInterval.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYBACK_JW_ERROR, JKJWPlayerContextError.class);
        // isValid requires an exact class match, so although JKPlayerContextBitRate and
        // JKJWPlayerContextError extend JKPlayerEventContext, passing either one for these player
        // events is rejected.
        contextInformationMapper.put(JKPlayerEventType.PLAYBACK_STARTED, JKPlayerEventContext.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYBACK_INTERVAL, JKPlayerContextTimeInterval.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYBACK_PAUSED, JKPlayerEventContext.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYBACK_ENDED, JKPlayerEventContext.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYBACK_ERROR, JKPlayerEventContext.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYER_EXIT, JKPlayerEventContext.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYBACK_SEEK, JKPlayerEventContext.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYER_CUSTOM_EVENT, JKPlayerEventContext.class);
        contextInformationMapper.put(JKPlayerEventType.PLAYBACK_TIMESHIFT, JKPlayerContextTimeshift.class);
        contextInformationMapper.put(JKPushNotificationEventType.REGISTER, JKContextPushNotificationRegister.class);
        contextInformationMapper.put(JKPushNotificationEventType.UNREGISTER, JKContextPushNotificationUnregister.class);
        contextInformationMapper.put(JKRecommendationEffectivenessEventType.IMPRESSED, JKContextRecommendationEffectiveness.class);
        contextInformationMapper.put(JKRecommendationEffectivenessEventType.CLICKED, JKContextRecommendationEffectiveness.class);
        contextInformationMapper.put(JKRecommendationEffectivenessEventType.PLAYED, JKContextRecommendationEffectiveness.class);
    }

    // Static Methods

    public static JKEvent newInstance(JKEventSpecification event) {
        // Passes null context, so this succeeds only for events with no entry in the table; for a
        // mapped event it logs and returns null.
        return JKEvent.newInstance(event, null);
    }

    /**
     * Returns null rather than throwing when event and context do not match, so callers must
     * null-check. Example: LOGIN with a JKContextUserInfo passes; LOGIN with a JKContextContent,
     * or with null, is logged and yields null.
     */
    public static JKEvent newInstance(JKEventSpecification event, Object contextInformation) {
        JKEvent instance = new JKEvent();
        // setEvent runs first because it also derives the category from the event.
        instance.setEvent(event);
        instance.setContextInformation(contextInformation);
        if (instance.isValid()) {
            return instance;
        } else {
            Logger.log(Logger.Section.INSIGHTS, "Event is not valid: " + event.getCode() + ", " + contextInformation, Logger.LogType.PUBLIC);
            return null;
        }
    }

    /**
     * Looks up the context class for the event code and deserializes the JSON into it. For an
     * unmapped event, returns null.
     */
    public static Object parseContextInformation(Integer event, String jsonContext) {
        // The Integer code is turned back into its specification first, because the table is keyed
        // by constants rather than codes.
        Class contextClass = contextInformationMapper.get(JKEventSpecification.Utils.fromCode(event));
        if (contextClass == null) {
            return null;
        }
        // Gson fills the target straight from the JSON: keys that are absent leave fields null or
        // zero, and transient fields are never read, so for example a parsed JKContextContent
        // returns null from getContentType.
        return JKEvent.gson.fromJson(jsonContext, contextClass);
    }

    public static boolean validate(JKEvent event) {
        return true;
    }

    // Public Methods

    public int getCategory() {
        return category;
    }

    public Object getContextInformation() {
        return contextInformation;
    }

    public int getEvent() {
        return event;
    }

    public long getId() {
        return id;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public boolean isValid() {
        // Same lookup as parseContextInformation, applied to this instance's current event code.
        Class eventContextClass = JKEvent.contextInformationMapper.get(JKEventSpecification.Utils.fromCode(this.event));
        if (eventContextClass == null) {
            // An unmapped event is valid only when it carries no payload.
            return this.contextInformation == null;
        }
        if (this.contextInformation == null) {
            // A mapped event always needs a payload.
            return false;
        }
        // Exact class equality rather than instanceof: e.g. a JKPlayerContextBitRate passed for
        // PLAYBACK_STARTED fails even though it is a JKPlayerEventContext.
        return this.contextInformation.getClass().equals(eventContextClass);
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setContextInformation(Object contextInformation) {
        this.contextInformation = contextInformation;
    }

    public void setEvent(int event) {
        this.event = event;
        // Category is recomputed from the event on every call, overwriting any value set earlier
        // through setCategory.
        this.category = JKCategory.fromEvent(JKEventSpecification.Utils.fromCode(event)).getCode();
    }

    public void setEvent(JKEventSpecification event) {
        // Stores only the code; the specification is recovered later through fromCode.
        setEvent(event.getCode());
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }
}
