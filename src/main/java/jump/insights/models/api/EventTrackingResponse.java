/*
 * Gson fills these public fields when it reads a batch answer; a record's result sits at the same
 * index its event had in the list that was sent.
 */
package jump.insights.models.api;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The service's answer to a batch: how many records failed, and one result per sent event, in
 * the order they were sent.
 */
public class EventTrackingResponse {
    @SerializedName("failedRecordCount")
    @Expose
    public int failedRecordCount;

    /**
     * Starts empty, so an answer without this key leaves an empty list rather than null.
     */
    @SerializedName("requestResponses")
    @Expose
    public List<RecordResponse> requestResponses = new ArrayList<>();

    public static class RecordResponse {
        /**
         * Null when the record was accepted.
         */
        @SerializedName("errorCode")
        @Expose
        public String errorCode;
    }
}
