package jump.conversion.network.websocket.models;

import jump.libs.gson.annotations.Expose;
import jump.libs.gson.annotations.SerializedName;

/**
 * Base websocket payload; every subclass is serialized with the "deviceTime" key set by its
 * constructor.
 */
public class Message {
    @SerializedName("deviceTime")
    @Expose
    protected String deviceTime;
}
