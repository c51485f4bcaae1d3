/*
 * Gson model pairing a goal name with the deviceTime field inherited from Message, serialized
 * under the keys name and deviceTime.
 */
package jump.conversion.network.websocket.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GoalMessage extends Message {
    @SerializedName("name")
    @Expose
    protected String name;

    public GoalMessage(String name, String deviceTime) {
        this.name = name;
        this.deviceTime = deviceTime;
    }
}
