/*
 * Sends batches of Insights events to a REST API through Retrofit and tracks the calls it has
 * started. The constructor builds the client once. sendTrackedEvents stamps the app key and device
 * id onto each event, posts the batch and, on success, deletes the accepted rows through
 * EventsService. trackingInFlight allows only one batch at a time, and queuedCalls holds started
 * calls until their callback runs, so cancelCalls and queueCurrentCalls can stop them;
 * queueCurrentCalls also hands each one to JumpConversionPrivate as a pending call. setAppKey
 * should run before sending, since the key goes into both the metadata and the request.
 */
package jump.network;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jump.bdd.EventsService;
import jump.conversion.core.JumpConversionPrivate;
import jump.conversion.network.interceptors.LoggingInterceptor;
import jump.conversion.network.models.PendingCall;
import jump.conversion.network.models.pending.GetExperiments;
import jump.conversion.network.utilities.NetworkUtilities;
import jump.conversion.utilities.Utilities;
import jump.insights.models.api.EventTrackingResponse;
import jump.insights.models.api.InsightsEvent;
import jump.insights.network.InsightsAPI;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import okhttp3.OkHttpClient;
import retrofit2.converter.gson.GsonConverterFactory;
import jump.utilities.Logger;

public class RestManager<T> {

    private final Context context;
    private final InsightsAPI insightsAPI;

    /**
     * Calls started but not yet answered, oldest first.
     */
    List<Call<T>> queuedCalls;

    private String appKey = "";
    private String deviceId = "";

    /**
     * The batch being posted; the next batch waits for its answer, so no rows are sent twice.
     */
    private volatile Call<EventTrackingResponse> trackingInFlight;

    public RestManager(Context context) {
        this.context = context;
        queuedCalls = new ArrayList<>();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("jump.insights.url", "https://insights-api.example/v1/production/"))
                .client(createClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        insightsAPI = retrofit.create(InsightsAPI.class);
    }

    private void addToQueue(Call<T> call) {
        queuedCalls.add(call);
    }

    private OkHttpClient createClient() {
        // Connect, write and read may each take up to 60 seconds before the call fails, and
        // responses go through the cache from NetworkUtilities.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .cache(NetworkUtilities.provideCache(context))
                .build();
        return client;
    }

    private PendingCall extractCallInfo(Call<T> call) {
        String path = call.request().url().url().toString()
                .replace(call.request().url().scheme() + "://" + call.request().url().host() + "/", "");

        String method = call.request().method();
        String taggedEndPoint = method.toUpperCase() + path.toUpperCase();
        PendingCall pendingCall = null;
        switch (taggedEndPoint) {
            case "GETEXPERIMENTS":
                pendingCall = new GetExperiments();
                break;
        }
        return pendingCall;
    }

    private void handleFailedCall(PendingCall pendingCall) {

        JumpConversionPrivate.getInstance().addPendingCall(pendingCall);
    }

    private void handleUnsuccesfullResponse(
            Call call,
            int code,
            String message) {

        Logger.log(
                Logger.Section.API,
                "API err: " + call.request().method() + " " + call.request().url() + " " + code + (message != null ? " (" + message + ")" : ""),
                Logger.LogType.PUBLIC
        );
    }

    private void removeFromQueue(Call<T> call) {
        queuedCalls.remove(call);
    }

    public void cancelCalls() {
        // Always takes the head, so each call is removed right after it is cancelled and the list
        // ends up empty.
        while (queuedCalls.size() > 0) {
            queuedCalls.get(0).cancel();
            queuedCalls.remove(0);
        }
    }

    public String getAppKey() {
        return appKey;
    }

    public void queueCurrentCalls() {
        while (queuedCalls.size() > 0) {
            Call<T> currentCall = queuedCalls.get(0);
            // Cancelling stops the request; Retrofit then reports it through onFailure, whose own
            // removeFromQueue finds nothing left to remove.
            currentCall.cancel();
            removeFromQueue(currentCall);
            // Unlike cancelCalls, each stopped call is turned into a PendingCall from its method
            // and path before it is dropped.
            JumpConversionPrivate.getInstance().addPendingCall(extractCallInfo(currentCall));
        }
    }

    /**
     * The events list is read again in the callback, so its order must match the order of the
     * results the API returns for the batch.
     */
    public void sendTrackedEvents(final List<InsightsEvent> events) {
        Logger.log(Logger.Section.INSIGHTS, String.format("Dispatching Insights event"),
                Logger.LogType.DEBUG);

        List<InsightsEvent> eventsSend = new ArrayList<>();
        // An empty list, or a batch while the previous one is unanswered, returns before any
        // request is built or queued.
        if (events.size() == 0 || trackingInFlight != null) {
            return;
        }


        Logger.log(Logger.Section.INSIGHTS, String.format("Dispatching %s event", events.size()),
                Logger.LogType.DEBUG);

        // Each event object is changed in place, so the list kept for deletion holds the same
        // stamped events that were sent.
        for (InsightsEvent event : events) {
            // Update Metadata jump app key
            event.getMetadata().jumpAppKey = appKey;
            event.getMetadata().deviceInfo.setDeviceUDID(Utilities.getDeviceID(context));
            eventsSend.add(event);
        }
        Logger.log(Logger.Section.INSIGHTS, String.format("Dispatching %s events", events.size()),
                Logger.LogType.DEBUG);


        Call callTracking;
        callTracking = insightsAPI.postEventsTracking(appKey,
                Utilities.getClientAppId(context),
                eventsSend);

        // Set before enqueue and cleared first thing in both callbacks, so success, an HTTP error,
        // a network failure or a cancellation each unblocks the next batch.
        trackingInFlight = callTracking;
        // Queued before enqueue so cancelCalls or queueCurrentCalls can reach it; it is removed
        // when it completes.
        addToQueue(callTracking);
        callTracking.enqueue(new Callback<EventTrackingResponse>() {
            @Override
            public void onResponse(Call<EventTrackingResponse> call, Response<EventTrackingResponse> response) {
                trackingInFlight = null;
                removeFromQueue(callTracking);
                Logger.log(Logger.Section.INSIGHTS, "API Response *" + response.code(), Logger.LogType.DEBUG);

                // On an HTTP error no rows are deleted; only the status and error body are logged,
                // and a failure while reading the body is logged instead.
                if (!response.isSuccessful()) {
                    try {
                        handleUnsuccesfullResponse(call, response.code(), response.errorBody().string());
                    } catch (IOException e) {
                        Logger.log(Logger.Section.INSIGHTS, "Error while sending events tracking" + response.code(),
                                Logger.LogType.DEBUG);
                    }
                } else {
                    // Delete successfull send from local database
                    EventTrackingResponse body = response.body();
                    List<InsightsEvent> eventsToDelete;
                    if (body.failedRecordCount == 0) {
                        // With no failed records, the whole batch is deleted.
                        eventsToDelete = events;
                    } else {
                        eventsToDelete = new ArrayList<>();
                        // Results are matched to events by position: for three events with results
                        // ok, error, ok, events 0 and 2 are deleted and event 1 stays stored.
                        for (int i = 0; i < body.requestResponses.size(); i++) {
                            if (body.requestResponses.get(i).errorCode == null) {
                                eventsToDelete.add(events.get(i));
                            }
                        }
                    }
                    EventsService.get(context).delete(eventsToDelete);

                }
            }

            @Override
            public void onFailure(Call<EventTrackingResponse> call, Throwable t) {
                // A network failure or a cancellation deletes nothing, so the batch stays in the
                // local store.
                trackingInFlight = null;
                removeFromQueue(callTracking);
                Logger.log(Logger.Section.API,
                        "AWS API Response * Error while sending events tracking",
                        Logger.LogType.DEBUG);
            }
        });
    }

    public void setAppKey(String appKey) {
        // The new key applies to batches posted after this call; a batch already in flight keeps
        // the old one.
        this.appKey = appKey;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
