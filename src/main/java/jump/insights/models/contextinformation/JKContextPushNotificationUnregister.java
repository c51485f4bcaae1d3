/*
 * Context for push notification unregistration, holding only the service; its @NonNull is a lint
 * hint and the constructor does not check it.
 */
package jump.insights.models.contextinformation;

import androidx.annotation.NonNull;

public class JKContextPushNotificationUnregister {

    // Properties

    @NonNull
    private JKPushNotificationServiceType service;

    // Public Constructors

    public JKContextPushNotificationUnregister(JKPushNotificationServiceType service) {
        this.service = service;
    }

    // Public Methods

    @NonNull
    public JKPushNotificationServiceType getService() {
        return service;
    }
}
