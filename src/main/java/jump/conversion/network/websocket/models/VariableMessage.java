/*
 * Gson model carrying a variable's name and its value plus the inherited deviceTime. The value is
 * typed Object, so it can hold a number, string, map or any other type.
 */
package jump.conversion.network.websocket.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VariableMessage extends Message {

    @SerializedName("name")
    @Expose
    protected String name;

    @SerializedName("value")
    @Expose
    protected Object value;

    public VariableMessage(String name, Object value, String deviceTime) {
        this.name = name;
        this.value = value;
        this.deviceTime = deviceTime;
    }
}
