/*
 * Keeps a WebSocket open to the live console server. connect opens it with app and device headers;
 * handleMessage answers the server's welcome with a subscribe command for
 * Conversion::LiveConsoleChannel and hands any pushed experiment to JumpConversionPrivate.
 * sendActionMessage wraps outgoing messages in the channel envelope, and a close or failure
 * schedules a reconnect after five seconds with the stored appKey and device. The static helpers
 * build timestamped experiment, goal and variable messages using one shared date format.
 */
package jump.conversion.network.websocket;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jump.conversion.core.JumpConversionPrivate;
import jump.conversion.models.api.experiments.Experiment;
import jump.conversion.network.websocket.models.Data;
import jump.conversion.network.websocket.models.ExperimentMessage;
import jump.conversion.network.websocket.models.GoalMessage;
import jump.conversion.network.websocket.models.Identifier;
import jump.conversion.network.websocket.models.Message;
import jump.conversion.network.websocket.models.Payload;
import jump.conversion.network.websocket.models.SocketMessage;
import jump.conversion.network.websocket.models.VariableMessage;
import jump.conversion.utilities.Utilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import jump.utilities.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveConsoleSocket {

    /**
     * Taken from the jump.liveconsole.url system property, falling back to the default shown.
     */
    private static final String SERVER = System.getProperty("jump.liveconsole.url", "wss://live-console.example/cable");
    /**
     * Milliseconds, used as both read and write timeout and as the reconnect delay.
     */
    private static final int TIMEOUT = 5000;

    private WebSocket ws;
    private OkHttpClient client;
    private String appKey;
    private String device;
    /**
     * Static and shared; the UTC zone is set only in the constructor, so the helpers format in the
     * default zone until a socket has been created. S counts milliseconds, so SSSSSS pads them to
     * six digits: 45 ms prints as 000045.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");

    /**
     * Each constant's string is what sendActionMessage puts in the data action field.
     */
    public enum Action {
        EXPERIMENT_RECEIVED("experiment_received"),
        VISIT_VARIABLE("visit_variable"),
        VISIT_GOAL("visit_goal");

        String action;

        Action(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }

    public LiveConsoleSocket() {
        // Assign timezone to dateFormat
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Creates JSON for experiment being received
     *
     * @param experimentId   id of experiment received
     * @param variationId    id of variation received
     * @return  JSON object for experiment being received
     */
    public static ExperimentMessage getExperimentReceivedJSON(String experimentId, String variationId) {
        // The timestamp is taken when the message is built, not when it is sent.
        return new ExperimentMessage(experimentId, variationId, dateFormat.format(new Date().getTime()));
    }

    /**
     * Creates JSON for goal being reached
     *
     * @param name  unique name of goal
     * @return  JSON object for goal reached
     */
    public static GoalMessage getVisitGoalJSON(String name) {
        return new GoalMessage(name, dateFormat.format(new Date().getTime()));
    }

    /**
     * Creates JSON for variable being retrieved
     *
     * @param name  unique name of variable
     * @param value value of variable
     * @return  JSON object for variable being retrieved
     */
    public static VariableMessage getVisitVariableJSON(String name, Object value) {
        return new VariableMessage(name, value, dateFormat.format(new Date().getTime()));
    }

    /**
     * Frames with a type field are control frames; frames without one but with a message field
     * carry an experiment. A frame with neither is ignored, and a message lacking an experiment
     * object throws JSONException, which onMessage catches and prints.
     */
    private void handleMessage(String text) throws JSONException {
        JSONObject object = new JSONObject(text);

        if (object.has("type")) {
            String type = object.getString("type");

            switch (type) {
                case "welcome":

                    JSONObject map = new JSONObject();
                    map.put("command", "subscribe");

                    JSONObject identifier = new JSONObject();
                    identifier.put("channel", "Conversion::LiveConsoleChannel");

                    // The identifier goes out as a JSON string rather than a nested object, with
                    // empty data; this is the same text sendActionMessage produces with Gson.
                    map.put("identifier", "{\"channel\":\"Conversion::LiveConsoleChannel\",\"data\":{}}");

                    send(map.toString());
                    break;

                case "confirm_subscription":
                    Logger.log(Logger.Section.LIVECONSOLE, "Connected to LiveConsole", Logger.LogType.PUBLIC);
                    break;
                // Any other type is ignored.
                default:
                    // nothing
            }

        } else if (object.has("message")) {
            JSONObject message = object.getJSONObject("message");

            JSONObject experiment = message.getJSONObject("experiment");

            Experiment model = new Gson().fromJson(experiment.toString(), Experiment.class);

            // Makes the pushed experiment the live response in the core singleton.
            JumpConversionPrivate.getInstance().setLiveExperimentResponse(model);
        }
    }

    /**
     * Reconnects after TIMEOUT (5 s) on a fresh HandlerThread, which quits once the reconnect
     * attempt has run.
     */
    private void retryConnection() {
        final HandlerThread handlerThread = new HandlerThread("WebSocketRetry");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // Each attempt builds a new client with the last appKey and device; if it
                    // fails or closes, onFailure or onClosing schedules another attempt, so
                    // retries repeat every five seconds until a connection holds.
                    connect(appKey, device);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    handlerThread.quit();
                }
            }
        }, TIMEOUT);
    }

    private void send(String message) {
        // ws stays null until connect has run, so sending earlier throws NullPointerException.
        ws.send(message);
    }

    /**
     * Fires up a websocket by creating a client and sending through a request
     *
     * @param appKey    app key
     * @param device    device id
     */
    public void connect (String appKey, String device) {
        // Kept so retryConnection can reconnect with the same values.
        this.appKey = appKey;
        this.device = device;

        client = new OkHttpClient.Builder()
                .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
                .build();

        Request request = new Request.Builder()
                .addHeader("JUMP-APP-Key", appKey)
                .addHeader("JUMP-Device-Id", device)
                .addHeader("JUMP-Device-Name", Utilities.getDeviceName())
                .addHeader("JUMP-SDK-Version", "2.6.5")
                .url(SERVER)
                .build();

        ws = client.newWebSocket(request, new WebSocketListener() {

            private static final int NORMAL_CLOSURE_STATUS = 1000;

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Logger.log(Logger.Section.LIVECONSOLE, "open: " + response, Logger.LogType.DEBUG);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                Logger.log(Logger.Section.LIVECONSOLE, "Message : " + text, Logger.LogType.DEBUG);
                try {
                    handleMessage(text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                Logger.log(Logger.Section.LIVECONSOLE, "Closing : " + code + " / " + reason, Logger.LogType.DEBUG);
                // Answers the server's close with normal status 1000, then schedules a reconnect.
                webSocket.close(NORMAL_CLOSURE_STATUS, null);
                retryConnection();
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                Logger.log(Logger.Section.LIVECONSOLE, "Failure: " + t.getMessage(), Logger.LogType.DEBUG);
                // Failed connects and dropped connections retry the same way as a close.
                retryConnection();
            }
        });

        // Stops the dispatcher's executor from taking new work; tasks already submitted, including
        // this socket's connect, still run.
        client.dispatcher().executorService().shutdown();
    }

    /**
     * Sends a message with SocketMessage(command, identifier, data(action, message)) format
     *
     * @param message   JSON message to be translated and sent through the websocket as part of SocketMessage(data)
     * @param action    Action to accompany JSON message and to be translated and sent through the websocket as part of SocketMessage(data)
     */
    void sendActionMessage(Message message, Action action) {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        Gson gson = builder.create();

        SocketMessage socketMessage = new SocketMessage();
        socketMessage.setCommand("message");

        Identifier identifier = new Identifier();
        identifier.setChannel("Conversion::LiveConsoleChannel");
        identifier.setData(new LinkedTreeMap<>());
        // identifier and data are each serialized to a string first, so the outer toJson embeds
        // them as quoted JSON strings, e.g. identifier becomes
        // {"channel":"Conversion::LiveConsoleChannel","data":{}} as a string value.
        socketMessage.setIdentifier(gson.toJson(identifier));

        Data data = new Data();
        data.setAction(action.getAction());
        Payload payload = new Payload();
        payload.setMessage(message);
        data.setPayload(payload);

        socketMessage.setData(gson.toJson(data));

        // Goes through send, so connect must have run first.
        send(gson.toJson(socketMessage));
    }
}
