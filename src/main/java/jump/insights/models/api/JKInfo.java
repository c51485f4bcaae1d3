/*
 * Gson fields naming the SDK that sent an event; the no-argument constructor keeps both defaults,
 * and the other replaces only the platform.
 */
package jump.insights.models.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Which SDK sent an event, and from which platform.
 */
public class JKInfo {
    @SerializedName("version")
    @Expose
    public String version = "2.6.5";

    @SerializedName("platform")
    @Expose
    public String platform = "android";

    public JKInfo() {
    }

    public JKInfo(String platform) {
        this.platform = platform;
    }
}
