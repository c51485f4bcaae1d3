/*
 * Constants naming the push service, with no code or serialized name attached.
 */
package jump.insights.models.contextinformation;

/**
 * The push service a device registered with.
 */
public enum JKPushNotificationServiceType {
	FIREBASE, AMAZON
}
