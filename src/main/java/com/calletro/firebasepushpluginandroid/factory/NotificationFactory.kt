/*
 * Declares how push messages become Android notifications, either as a group notification or
 * shaped by settings, plus where the small icon and IDs come from.
 */
package com.calletro.firebasepushpluginandroid.factory

import android.app.Notification
import message.PushMessage
import settings.NotificationSettings

interface NotificationFactory {
    fun createCustomGroupNotification(
        message: PushMessage
    ): Notification

    fun createNotification(message: PushMessage,
                           settings: NotificationSettings
    ): Notification

    fun getSmallIconId(): Int

    fun generateNotificationId(): Int
}
