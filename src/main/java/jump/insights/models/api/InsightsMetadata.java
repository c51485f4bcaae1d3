/*
 * Carries the envelope paired with an insights event: app key, event type code, user, device and
 * SDK info, optional application metadata and a timestamp. The four constructors differ in whether
 * application metadata is set. Those taking device info first create their own JKInfo, while those
 * taking the event specification first use the caller's.
 */
package jump.insights.models.api;

import jump.insights.models.contextinformation.JKApplicationMetadata;
import jump.insights.models.contextinformation.JKDeviceInfo;
import jump.insights.models.contextinformation.JKUserInfo;
import jump.insights.models.track.events.JKEventSpecification;
import jump.insights.models.track.events.JKEventType;
import jump.insights.utilities.Utilities;
import com.google.gson.annotations.SerializedName;

public class InsightsMetadata {

    /**
     * Serialized under the JSON key JUMP-APP-KEY rather than the field name.
     */
    @SerializedName("JUMP-APP-KEY")
    public String jumpAppKey;
    /**
     * Holds the code of the JKEventType that fromEvent returns for the event specification, not
     * the specification itself.
     */
    public Integer eventType;
    public JKUserInfo userInfo;
    public JKDeviceInfo deviceInfo;
    public JKInfo jdk;
    public JKApplicationMetadata applicationMetadata;
    /**
     * The field initializer runs before any constructor body, so every instance is stamped with
     * its creation time.
     */
    public long dateTime = Utilities.getCurrentTime();

    /**
     * Leaves applicationMetadata null.
     */
    public InsightsMetadata(String jumpAppKey, JKDeviceInfo deviceData, JKUserInfo userInfo, JKEventSpecification eventType) {
        this.jumpAppKey = jumpAppKey;
        this.deviceInfo = deviceData;
        this.userInfo = userInfo;
        this.eventType = JKEventType.fromEvent(eventType).getCode();
        this.jdk = new JKInfo();
    }

    public InsightsMetadata(String jumpAppKey, JKDeviceInfo deviceData, JKUserInfo userInfo, JKEventSpecification eventType, JKApplicationMetadata applicationMetadata) {
        this.jumpAppKey = jumpAppKey;
        this.deviceInfo = deviceData;
        this.userInfo = userInfo;
        this.eventType = JKEventType.fromEvent(eventType).getCode();
        this.jdk = new JKInfo();
        this.applicationMetadata = applicationMetadata;
    }

    /**
     * Leaves applicationMetadata null and stores the caller's jdk as given, which is the path
     * trackForChromecast uses.
     */
    public InsightsMetadata(String jumpAppKey, JKEventSpecification eventType, JKUserInfo userInfo, JKDeviceInfo deviceInfo, JKInfo jdk) {
        this.jumpAppKey = jumpAppKey;
        this.eventType = JKEventType.fromEvent(eventType).getCode();
        this.userInfo = userInfo;
        this.deviceInfo = deviceInfo;
        this.jdk = jdk;
    }

    public InsightsMetadata(String jumpAppKey, JKEventSpecification eventType, JKUserInfo userInfo, JKDeviceInfo deviceInfo, JKInfo jdk, JKApplicationMetadata applicationMetadata) {
        this.jumpAppKey = jumpAppKey;
        this.eventType = JKEventType.fromEvent(eventType).getCode();
        this.userInfo = userInfo;
        this.deviceInfo = deviceInfo;
        this.jdk = jdk;
        this.applicationMetadata = applicationMetadata;
    }
}
