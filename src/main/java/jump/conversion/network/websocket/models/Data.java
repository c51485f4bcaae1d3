/*
 * Write-only Gson model that setters fill before serialization, under the JSON keys action and
 * payload.
 */
package jump.conversion.network.websocket.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The data of a frame: the channel action to run and its payload.
 */
public class Data {
    @SerializedName("action")
    @Expose
    private String action;
    @SerializedName("payload")
    @Expose
    private Payload payload;

    public void setAction(String action) {
        this.action = action;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }
}
