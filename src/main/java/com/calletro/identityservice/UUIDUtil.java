/*
 * Generates and reads the app UUID. setUUID always creates a fresh random value and writes it to
 * SessionStorage under two keys and to preferences. getUUID and hasUUID read only the preference,
 * so they return null or false until setUUID has run once.
 */
package com.calletro.identityservice;

import android.content.Context;

import com.calletro.session.SessionStorage;
import com.calletro.util.APLogger;
import com.calletro.util.PreferenceUtil;
import com.calletro.util.StringUtil;

import java.util.UUID;

/**
 * Util class to manage the app UUID.
 */
public class UUIDUtil {
    /**
     * Same as {@link #getUUID()}; the context is not used.
     */
    public static String getUUID(Context context) {
        return getUUID();
    }

    /**
     * Use {@link #setUUID()} instead.
     */
    @Deprecated
    public static void setUUID(Context context, String uuid) {
        // The supplied uuid is not stored; a new random one is generated instead.
        setUUID();
    }

    public static void setUUID() {
        String newUuid = UUID.randomUUID().toString();
        APLogger.debug(UUIDUtil.class.getSimpleName(), "set UUID:: " + newUuid);
        SessionStorage sessionStorage = SessionStorage.INSTANCE;
        //Set uuid to SessionStorage as well as to preferences
        sessionStorage.set("uuid", newUuid);
        sessionStorage.set(getUUIDPrefKey(), newUuid);
        // getUUID reads this preference, which makes the new value visible to it.
        PreferenceUtil.getInstance().setStringPref(getUUIDPrefKey(), newUuid);
    }

    public static String getUUID() {
        String uuid = PreferenceUtil.getInstance().getStringPref(getUUIDPrefKey(), null);
        APLogger.debug(UUIDUtil.class.getSimpleName(), "UUID:: " + uuid);
        return uuid;
    }

    public static String getUUIDPrefKey() {
        return "UUID";
    }

    public static boolean hasUUID(Context context) {
        return !StringUtil.isEmpty(getUUID());
    }
}
