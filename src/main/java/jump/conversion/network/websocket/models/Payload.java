/*
 * Wraps a Message under the key "message" for Gson to write; it is set, never read.
 */
package jump.conversion.network.websocket.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Payload {
    @SerializedName("message")
    @Expose
    private Message message;

    public void setMessage(Message message) {
        this.message = message;
    }
}
