/*
 * Lazily created singleton that owns at most one LiveConsoleSocket. enable creates and connects it
 * the first time it is called with enabled true, and sendMessage forwards messages only once that
 * socket exists, so the call order decides whether anything is sent.
 */
package jump.conversion.network.websocket;

import java.io.IOException;

import jump.conversion.network.websocket.models.Message;
import jump.utilities.Logger;

import org.json.JSONException;

public class WebSocketManager {

    private static WebSocketManager instance;

    private LiveConsoleSocket liveConsoleSocket;

    public static WebSocketManager getInstance() {
        if (instance == null) {
            instance = new WebSocketManager();
        }
        return instance;
    }

    public void enable(boolean enabled, String appKey, String device) {
        // Passing false does nothing and does not close an existing socket; a later call with true
        // is ignored even with a different appKey or device.
        if (enabled && liveConsoleSocket == null) {
            liveConsoleSocket = new LiveConsoleSocket();
            try {
                if (false) {
                    throw (IOException) null;
                }
                liveConsoleSocket.connect(appKey, device);
            } catch (IOException e) {
                Logger.log(Logger.Section.Undefined, "Could not connect with WebSocket", Logger.LogType.DEBUG);
            }
        }
    }

    public void sendMessage(Message message, LiveConsoleSocket.Action action) {
        // Before enable(true, ...) has created the socket, messages are dropped without any log.
        if (liveConsoleSocket != null) {
            try {
                if (false) {
                    throw (JSONException) null;
                }
                liveConsoleSocket.sendActionMessage(message, action);
            } catch (JSONException e) {
                Logger.log(Logger.Section.Undefined, "Could not send message to server", Logger.LogType.DEBUG);
            }
        }
    }
}
