/*
 * Builds the Bundle of initial properties handed to React Native: settings JSON from the app
 * properties, the styles.json asset text, the package name, URL scheme, device and app facts, a
 * UUID, extra props and the RTL flag. readAsset and toJson log failures and carry on rather than
 * throwing.
 */
package com.calletro.reactnative.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.calletro.identityservice.UUIDUtil;
import com.calletro.util.AppContext;
import com.calletro.util.AppData;
import com.calletro.util.OSUtil;
import com.facebook.common.internal.ByteStreams;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialProperties {

    public static String readAsset(Context ctx, String assetName) {
        String out = null;
        try {
            InputStream stream = ctx.getAssets().open(assetName);
            // Decodes with the platform default charset. On any failure out stays null, so the
            // "styles" entry can be null.
            out = new String(ByteStreams.toByteArray(stream));
            stream.close();
        } catch (Exception e) {
            Log.e("InitialProperties", "Error parsing resource file: " + assetName);
        }
        return out;
    }

    public static String toJson(Properties properties) {
        JSONObject json = new JSONObject();

        for (Enumeration enumProperty = properties.propertyNames(); enumProperty.hasMoreElements(); )
        {
            String propertyName = (String)enumProperty.nextElement();

            try {
                Object value = properties.get(propertyName);
                // Each value is put as stored, so a properties entry x=1 becomes {"x":"1"}, and a
                // failing entry is skipped while the rest are kept.
                json.put(propertyName, value);
            } catch (JSONException e) {
                Log.e("InitialProperties", "Error parsing property named: " + propertyName);
            }
        }
        return json.toString();
    }

    public static Bundle getBundle(Context ctx) {
        // Defaults extra_props to "{}", so JS always receives an empty JSON object text rather
        // than null.
        return getBundle(ctx, "{}");
    }

    public static Bundle getBundle(Context ctx, String extraProps) {
        Bundle bundle = new Bundle();

        bundle.putString("settings", toJson(AppData.getProperties()));
        bundle.putString("styles", readAsset(ctx, "styles.json"));
        bundle.putString("BundleIdentifier", ctx.getPackageName());
        bundle.putString("urlScheme", AppData.getProperty("url_scheme_prefix"));
        bundle.putBoolean("is_tablet", OSUtil.isTablet());
        // The version code is read through AppContext, not the ctx passed in.
        bundle.putInt("app_version_code", OSUtil.getAppVersionCode(AppContext.get()));
        bundle.putString("uuid", UUIDUtil.getUUID());
        bundle.putString("extra_props", extraProps);
        bundle.putBoolean("isRTL", AppData.isRTL());

        return bundle;
    }
}
