/*
 * Context for choosing a user profile; the constructor's id is stored as profileId, which default
 * Gson also uses as the JSON key.
 */
package jump.insights.models.contextinformation;

import androidx.annotation.NonNull;

public class JKContextUserProfileInfo {

    // Properties

    @NonNull
    private String profileId;

    // Public Constructors

    public JKContextUserProfileInfo(String id) {
        this.profileId = id;
    }

    // Public Methods

    public String getProfileId() {
        return profileId;
    }
}
