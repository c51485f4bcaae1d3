/*
 * Gson model built with all three values. deviceTime is a field inherited from Message.
 */
package jump.conversion.network.websocket.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Websocket payload telling which variant of an experiment this device received.
 */
public class ExperimentMessage extends Message {
    /**
     * experimentId and variationId are serialized under exactly these names.
     */
    @SerializedName("experimentId")
    @Expose
    protected String experimentId;
    @SerializedName("variationId")
    @Expose
    protected String variationId;

    public ExperimentMessage(String experimentId, String variationId, String deviceTime) {
        this.experimentId = experimentId;
        this.variationId = variationId;
        this.deviceTime = deviceTime;
    }
}
