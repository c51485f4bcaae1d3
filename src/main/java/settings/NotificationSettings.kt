package settings

/**
 * How a push plug-in shows its notifications, handed to its NotificationFactory.
 */
class NotificationSettings
