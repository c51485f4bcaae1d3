/*
 * Moves push-notification details through Intent extras so that a tap on the notification can be
 * reported to analytics. setAnalyticsParams or updateAnalyticsParams write the type, provider,
 * ticker, header, URL scheme and notification id onto an intent under the key constants declared
 * here. sendNotificationAnalyticsParams later reads the same keys back and logs one Tap
 * Notification event. Writer and reader must therefore share these constants, and the reader does
 * nothing unless a provider extra is present.
 */
package com.calletro.util.push;

import android.content.Intent;
import android.os.Bundle;

import com.calletro.analytics.AnalyticsAgentUtil;
import com.calletro.util.StringUtil;

import java.util.Map;
import java.util.TreeMap;

public class PushUtilCommon {

    //region Constants
    private static final String      TAG                            = "PushUtil";
    // events
    public static final String       REGISTER                       = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String       UNREGISTER                     = "com.google.android.c2dm.intent.UNREGISTRATION";
    // params
    public static final String       REGISTERED_TO_PUSH_SERVER      = "registered_to_push_server";
    public static final String TYPE = "Type"; //General Push / Reminder
    public static final String       PROVIDER                       = "Provider";
    public static final String TICKER_TEXT                          = "Ticker Text"; //Push Text
    public static final String HEADER_TEXT                          = "Header Text"; //Push Title
    public static final String URL_SCHEME                           = "URL Scheme"; //Push Action
    public static final String MESSAGE_STARS_URL                    = "Message Stars URL";
    public static final String NOTIFICATION_ID                      = "Notification ID";

    // image to show in notification
    public static final String EXTRA_NOTIFICATION_IMG_URL_KEY       = "event_source_image_url";

    // provider
    public static final String CALLETRO_PROVIDE = "Calletro";

    // Push Types
    public static final String GENERAL_PUSH_TYPE = "General Push";
    public static final String REMINDER_TYPE = "Reminder";

    // Google Play services availability statuses
    public static enum eGooglePlayStatus {
        valid, invalid, disabled, missing, outOfDate, otherError
    }

    /**
     * Reads a string extra from the intent, "N/A" when it is empty
     *
     * @param intent
     * @param key
     */
    private static String getExtraValue(Intent intent, String key) {
        // Reads from the intent's extras Bundle. Whatever StringUtil.isEmpty treats as empty is
        // reported as N/A, so no analytics parameter is left blank.
        String value = intent.getExtras().getString(key);
        return StringUtil.isEmpty(value) ? "N/A" : value;
    }

    /**
     * Notify analytics about push tap
     *
     * @param intent
     */
    public static void sendNotificationAnalyticsParams(Intent intent) {
        // The provider extra acts as the marker of a push intent. Intents without it log nothing.
        if (intent != null && intent.getStringExtra(PROVIDER) != null) {
            // TreeMap keeps the parameters in alphabetical key order. Six keys are sent, and the
            // Message Stars URL extra is not among them.
            Map<String, String> parameters = new TreeMap<>();

           parameters.put(TYPE, getExtraValue(intent, TYPE));
            parameters.put(PROVIDER, getExtraValue(intent, PROVIDER));
            parameters.put(TICKER_TEXT, getExtraValue(intent, TICKER_TEXT));
            parameters.put(HEADER_TEXT, getExtraValue(intent, HEADER_TEXT));
            parameters.put(URL_SCHEME, getExtraValue(intent, URL_SCHEME));
            parameters.put(NOTIFICATION_ID, getExtraValue(intent, NOTIFICATION_ID));

            AnalyticsAgentUtil.logEvent("Tap Notification", parameters);
        }
    }

    /**
     * Writes seven extras, each passed through getValue, so every key read by
     * sendNotificationAnalyticsParams is filled. The CharSequence texts are converted to String
     * first because getValue takes strings, and a null one is passed on as null.
     */
    public static void setAnalyticsParams(Intent intent, String type, String provider, CharSequence exTicker,
                                          CharSequence headerText,
                                          String urlScheme,
                                          String messageStarsUrl,
                                          String notificationID) {
        type = getValue(type);
        provider = getValue(provider);

        String tickerValue = getValue(exTicker != null ? exTicker.toString() : null);
        String headerValue = getValue(headerText != null ? headerText.toString() : null);

        urlScheme = getValue(urlScheme);
        messageStarsUrl = getValue(messageStarsUrl);
        notificationID = getValue(notificationID);

        intent.putExtra(TYPE, type);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(TICKER_TEXT, tickerValue);
        intent.putExtra(HEADER_TEXT, headerValue);
        intent.putExtra(URL_SCHEME, urlScheme);
        intent.putExtra(MESSAGE_STARS_URL, messageStarsUrl);
        intent.putExtra(NOTIFICATION_ID, notificationID);
    }

    /**
     * Unlike setAnalyticsParams, values are stored as given, without the N/A fallback, and the
     * type is always General Push. If provider is null, the provider extra holds null, and a later
     * sendNotificationAnalyticsParams on this intent logs nothing.
     */
    public static void updateAnalyticsParams(Intent intent,
                                             String messageId,
                                             boolean hasMessage,
                                             Bundle extraFields,
                                             String provider,
                                             String urlScheme,
                                             String tickerText,
                                             String headerText) {

        intent.putExtra("messageId", messageId);
        intent.putExtra("hasMessage", hasMessage);
        intent.putExtra("extraFields", extraFields);
        // The message id doubles as the notification id reported on tap.
        intent.putExtra(NOTIFICATION_ID, messageId);
        intent.putExtra(PROVIDER, provider);
        intent.putExtra(URL_SCHEME, urlScheme);
        intent.putExtra(TICKER_TEXT, tickerText);
        intent.putExtra(HEADER_TEXT, headerText);
        intent.putExtra(TYPE, GENERAL_PUSH_TYPE);
    }

    /**
     * Same empty test as getExtraValue, applied to a plain string before it is stored on the
     * intent.
     */
    private static String getValue(String input){
        if (StringUtil.isEmpty(input)){
            return "N/A";
        }
        return input;
    }

}
