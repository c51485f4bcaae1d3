/*
 * Groups one event's context under five Gson-exposed slots: player, content, menu, push
 * notification and recommendation effectiveness. InsightsEvent.setContextInformation fills exactly
 * one slot, chosen by category, and leaves the rest null.
 */
package jump.insights.models.api;

import com.google.gson.annotations.Expose;

public class JKContextInformation {

    @Expose
    private Object playerInfo;

    @Expose
    private Object contentInfo;

    @Expose
    private Object menuInfo;

    @Expose
    private Object pushNotificationInfo;

    @Expose
    private Object recommendationEffectivenessInfo;

    /**
     * Argument order matters. InsightsEvent picks the slot by position, so reordering these
     * parameters would move payloads into different JSON fields.
     */
    public JKContextInformation( Object playerInfo, Object contentInfo, Object menuInfo, Object pushNotificationInfo, Object recommvendationEffectivenessInfo) {
        this.playerInfo = playerInfo;
        this.contentInfo = contentInfo;
        this.menuInfo = menuInfo;
        this.pushNotificationInfo = pushNotificationInfo;
        this.recommendationEffectivenessInfo = recommvendationEffectivenessInfo;
    }

    public Object getContentInfo() { return contentInfo; }
    public Object getMenuInfo() { return menuInfo; }
    public Object getPlayerInfo() { return playerInfo; }
    public Object getPushNotificationInfo() { return pushNotificationInfo; }
    public Object getRecommendationEffectivenessInfo() { return recommendationEffectivenessInfo; }

    /**
     * These setters can fill further slots after construction; nothing in this class keeps the
     * slots exclusive.
     */
    public void setContentInfo(Object contentInfo) {
        this.contentInfo = contentInfo;
    }

    public void setPlayerInfo(Object playerInfo) {
        this.playerInfo = playerInfo;
    }

    public void setPushNotificationInfo(Object pushNotificationInfo) {
        this.pushNotificationInfo = pushNotificationInfo;
    }

    public void setRecommendationEffectivenessInfo(Object recommendationEffectivenessInfo) {
        this.recommendationEffectivenessInfo = recommendationEffectivenessInfo;
    }

    public void setmenuInfo(Object menuInfo) {
        this.menuInfo = menuInfo;
    }
}
