/*
 * Holds an ActionCable channel identifier for Gson to write, set only through its setters; data is
 * a Gson LinkedTreeMap, which keeps its keys in insertion order.
 */
package jump.conversion.network.websocket.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

/**
 * The ActionCable channel a frame is for.
 */
public class Identifier {
    @SerializedName("channel")
    @Expose
    private String channel;
    @SerializedName("data")
    @Expose
    private LinkedTreeMap<String, Object> data;

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setData(LinkedTreeMap<String, Object> data) {
        this.data = data;
    }
}
