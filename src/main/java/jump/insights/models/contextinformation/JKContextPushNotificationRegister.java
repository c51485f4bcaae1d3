/*
 * Context for push notification registration: the service used and the identifier it issued. Only
 * service carries @NonNull, a lint annotation, and the constructor accepts null for either value.
 */
package jump.insights.models.contextinformation;

import androidx.annotation.NonNull;

public class JKContextPushNotificationRegister {

    // Properties

    @NonNull
    private JKPushNotificationServiceType service;

    private String identifier;

    // Public Constructors

    public JKContextPushNotificationRegister(JKPushNotificationServiceType service, String identifier) {
        this.service = service;
        this.identifier = identifier;
    }

    // Public Methods

    public String getIdentifier() {
        return identifier;
    }

    public JKPushNotificationServiceType getService() {
        return service;
    }
}
