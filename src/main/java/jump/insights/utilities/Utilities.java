/*
 * Checks a batch against the service's count and size limits, and gives the wall-clock time in
 * milliseconds.
 */
package jump.insights.utilities;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.Gson;

import jump.insights.models.api.InsightsEvent;

/**
 * Batch limits of the insights service.
 */
public class Utilities {
    /**
     * The most events sent in one batch.
     */
    public static final int MAX_RECORDS_NUMBER = 100;

    /**
     * The largest batch body the service takes, in bytes.
     */
    public static final int MAX_BATCH_BYTES = 512 * 1024;

    /**
     * The count is checked first, so lists that are too long are never serialized; 100 events of
     * about 6000 bytes of JSON each come to about 600000 bytes, over 524288, giving false.
     */
    public static boolean isValidInsightsSize(List<InsightsEvent> events) {
        return events.size() <= MAX_RECORDS_NUMBER
                && new Gson().toJson(events).getBytes(StandardCharsets.UTF_8).length <= MAX_BATCH_BYTES;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }
}
