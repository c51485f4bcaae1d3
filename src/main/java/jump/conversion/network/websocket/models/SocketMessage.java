/*
 * Builds one outgoing frame for Gson, filled field by field through setters.
 */
package jump.conversion.network.websocket.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An ActionCable frame: a command for a channel identifier, with JSON data.
 */
public class SocketMessage {
    @SerializedName("command")
    @Expose
    private String command;
    /**
     * Identifier and data are strings holding JSON that is already encoded, which Gson writes as
     * escaped string values, so they must be encoded before they are set.
     */
    @SerializedName("identifier")
    @Expose
    private String identifier;
    @SerializedName("data")
    @Expose
    private String data;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setData(String data) {
        this.data = data;
    }
}
