/*
 * Holds one tracked event in the shape Gson serializes: category and event codes, context
 * information and InsightsMetadata, plus a local id kept out of JSON. newInstance rebuilds a
 * stored event under another app key. The two-argument setContextInformation can wrap a payload in
 * the JKContextInformation slot chosen by its category.
 */
package jump.insights.models.api;

import jump.insights.models.track.categories.JKCategory;
import jump.insights.models.track.events.JKEventSpecification;
import com.google.gson.annotations.Expose;

public class InsightsEvent {

    @Expose private Integer category;
    @Expose private Integer event;
    @Expose private Object contextInformation;
    /**
     * transient keeps this store-side id out of Gson output; it stays 0 until setLocalId is
     * called.
     */
    private transient long localId;

    @Expose  private InsightsMetadata metadata;

    public InsightsEvent() { this.localId = 0; }

    /**
     * Builds new metadata rather than copying it. Device info, user info and event type carry
     * over, but application metadata is dropped, jdk is a new JKInfo and dateTime is the current
     * time. The source must have metadata, or this throws NullPointerException. The context object
     * is shared, not copied.
     */
    public static InsightsEvent newInstance(String appKey, InsightsEvent insightsEvent) {
        InsightsEvent event = new InsightsEvent();

        event.setMetadata(new InsightsMetadata(
                    appKey,
                    insightsEvent.metadata.deviceInfo,
                    insightsEvent.metadata.userInfo,
                    JKEventSpecification.Utils.fromCode(insightsEvent.getEvent())
        ));

        event.setCategory(insightsEvent.getCategory());
        event.setEvent(insightsEvent.getEvent());
        event.setContextInformation(insightsEvent.contextInformation);
        return event;
    }

    public Integer getCategory() { return category; }
    public Object getContextInformation() { return contextInformation; }
    public Integer getEvent() { return event; }
    public long  getLocalId() { return localId; }
    public InsightsMetadata getMetadata() {
        return metadata;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }
    public void setContextInformation(Object info) {
        this.contextInformation = info;
    }

    /**
     * Example: a PLAYER code puts info in the first constructor slot (playerInfo), and CLICK puts
     * it in the second (contentInfo). Categories not listed keep info unwrapped. If fromCode
     * returns null, the enum switch throws NullPointerException.
     */
    public void setContextInformation(Object info, Integer contentCategory) {
        JKContextInformation context;
        JKCategory keyCategory = JKCategory.fromCode(contentCategory);
        switch (keyCategory) {
            case PLAYER: context = new JKContextInformation(info, null, null,null, null); break;
            case MENU: context = new JKContextInformation(null, null, info,null,null);break;
            case CLICK: context = new JKContextInformation(null, info, null,null,null);break;
            case PUSH_NOTIFICATION: context = new JKContextInformation(null, null, null,info, null);break;
            case RECOMMENDATION_EFFECTIVENESS: context = new JKContextInformation(null, null, null,null,info);break;
            default: this.contextInformation = info; return;
        }
        this.contextInformation = context;
    }
    public void setEvent(Integer event) {
        this.event = event;
    }
    public void setLocalId(long localId) {
        this.localId = localId;
    }
    public void setMetadata(InsightsMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Restores metadata from JSON using the Gson instance held by JKEvent.
     */
    public void setMetadataFromString(String jsonString) {
        this.metadata = JKEvent.gson.fromJson(jsonString, InsightsMetadata.class);
    }
}
