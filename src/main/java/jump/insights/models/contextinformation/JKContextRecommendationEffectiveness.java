/*
 * Context for recommendation impressed, clicked and played events: a content id and a playback
 * session string. The @SerializedName keys pin the JSON names, so renaming the fields does not
 * change the serialized form.
 */
package jump.insights.models.contextinformation;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class JKContextRecommendationEffectiveness {

    // Properties

    @SerializedName("contentId")
    @NonNull
    private String contentId;

    @SerializedName("playbackSession")
    @NonNull
    private String playbackSession;

    // Public Constructors

    public JKContextRecommendationEffectiveness(String contentId, String playbackSession) {
        this.contentId = contentId;
        this.playbackSession = playbackSession;
    }

    // Public Methods

    public String getContentId() {
        return contentId;
    }

    public String getPlaybackSession() {
        return playbackSession;
    }
}
