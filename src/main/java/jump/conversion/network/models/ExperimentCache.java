/*
 * Wraps an ExperimentResponse with the time it was stored and an expiry one day later, after which
 * the cached response counts as stale. Gson reads and writes the three exposed fields under the
 * snake_case keys given in the annotations, so the same object can go to disk and come back
 * unchanged.
 */
package jump.conversion.network.models;

import java.util.GregorianCalendar;

import jump.conversion.models.api.experiments.ExperimentResponse;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ExperimentCache {

    @Expose
    @SerializedName("updated_at")
    private long updatedAt;

    @Expose
    @SerializedName("expires_at")
    private long expiresAt;

    @Expose
    @SerializedName("response")
    private ExperimentResponse experimentResponse;

    /**
     * True only while the current time in milliseconds is strictly below expiresAt; at exactly
     * expiresAt the cache already counts as out of date.
     */
    public boolean cacheIsInDate() {
        GregorianCalendar calendar = new GregorianCalendar();
        return expiresAt > calendar.getTimeInMillis();
    }

    public ExperimentResponse getExperimentResponse() {
        return experimentResponse;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public ExperimentCache(ExperimentResponse experimentResponse) {
        this.experimentResponse = experimentResponse;

        GregorianCalendar calendar = new GregorianCalendar();
        this.updatedAt = calendar.getTimeInMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before being added to the long
        // time. Both fields read the same calendar instant, so expiresAt is always exactly one day
        // after updatedAt.
        this.expiresAt = calendar.getTimeInMillis() + 24 * 60 * 60 * 1000; // 1 day
    }
}
