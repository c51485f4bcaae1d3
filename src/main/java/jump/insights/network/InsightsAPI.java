/*
 * Retrofit interface that posts a list of events to the service's events path, sending the app key
 * and client app id as headers; the returned Call does nothing until it is executed or enqueued.
 */
package jump.insights.network;

import java.util.List;

import jump.insights.models.api.EventTrackingResponse;
import jump.insights.models.api.InsightsEvent;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The insights service: a batch of tracked events.
 */
public interface InsightsAPI {
    @POST("events")
    Call<EventTrackingResponse> postEventsTracking(@Header("JUMP-App-Key") String appKey,
                                                   @Header("JUMP-Client-App-Id") String clientAppId,
                                                   @Body List<InsightsEvent> events);
}
