/*
 * A React Native module, exposed to JS as "AppDataProvider", that lets JS read app properties,
 * styles and colors by key. getConstants publishes the text of every Type as AVAILABLE_TYPES. get
 * finds the Type with that text, calls its resolve with the current activity as the Context, and
 * passes the result to the JS callback. urlScheme and BundleIdentifier are published too, but
 * their resolve always returns null here.
 */
package com.calletro.reactnative;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import appdata.ColorsProvider;
import appdata.PropertiesProvider;
import appdata.StylesProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDataProvider extends ReactContextBaseJavaModule {
    private static final String AVAILABLE_TYPES = "AVAILABLE_TYPES";

    /**
     * The text of each constant is what JS sees in AVAILABLE_TYPES, and get looks types up by that
     * text, e.g. "properties".
     */
    public enum Type {
        PROPERTIES("properties") {
            @Override public String resolve(Context context, String key) {
                return PropertiesProvider.get(context,key);
            }
        },
        STYLES("styles") {
            @Override public String resolve(Context context, String key) {
                return StylesProvider.get(context, key);
            }
        },
        COLORS("colors") {
            @Override public String resolve(Context context, String key) {
                return ColorsProvider.get(context, key);
            }
        },
        URL_SCHEME("urlScheme") {
            @Override public String resolve(Context context, String key) {
                // Returns null for any key, so JS receives null for this type.
                return null;
            }
        },
        BUNDLE_IDENTIFIER("BundleIdentifier") {
            @Override public String resolve(Context context, String key) {
                return null;
            }
        };

        /**
         * The text can differ from the constant's name: URL_SCHEME has the text "urlScheme", and
         * getConstants relies on toString returning it.
         */
        private final String text;

        Type(String text) {
            this.text = text;
        }

        public abstract String resolve(Context context, String key);

        @Override public String toString() {
            return text;
        }
    };

    public AppDataProvider(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppDataProvider";
    }

    @Override
    public Map<String, Object> getConstants() {
        // values() keeps declaration order, so the array is properties, styles, colors, urlScheme,
        // BundleIdentifier.
        Type[] types = Type.values();
        List typeNames = new ArrayList<String>(types.length);
        for (Type type: types) {
            typeNames.add(type.toString());
        }
        // The constants map carries a String array, not the list itself.
        String[] typeArray  = (String[]) typeNames.toArray(new String[typeNames.size()]);

        final Map<String, Object> constants = new HashMap<>();
        constants.put(AVAILABLE_TYPES, typeArray );
        return constants;
    }

    @ReactMethod
    public void get(String type, String key, Callback successCallback) {
        Activity currentActivity = getCurrentActivity();
        // Types are named as AVAILABLE_TYPES publishes them; an unknown name throws, so the
        // callback is then never invoked. The current activity may be null when no activity is in
        // front.
        Type handler = null;
        // The loop has no break, but the texts are all distinct, so at most one candidate matches.
        // Matching is on text rather than name(), so "properties" matches and "PROPERTIES" does
        // not.
        for (Type candidate : Type.values()) {
            if (candidate.text.equals(type)) handler = candidate;
        }
        String handlerResult = handler.resolve(currentActivity, key);
        // The callback is invoked once with the resolved value, which may be null.
        successCallback.invoke(handlerResult);
    }

}
