/*
 * Base Gson model whose deviceTime field is set by the GoalMessage and VariableMessage
 * constructors.
 */
package jump.conversion.network.websocket.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message {
    @SerializedName("deviceTime")
    @Expose
    protected String deviceTime;
}
