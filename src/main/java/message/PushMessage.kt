package message

/**
 * A push message as a push plug-in hands it to its NotificationFactory.
 */
class PushMessage
