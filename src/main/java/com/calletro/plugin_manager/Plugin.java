/*
 * Holds one plugin's manifest data and builds its implementation class by reflection. Parser fills
 * in the public fields and calls setConfiguration. Type converts both manifest strings and its own
 * values into enum constants. The configuration is kept in two forms, raw JsonElements and a
 * flattened string map, and only setConfiguration updates both of them together.
 */
package com.calletro.plugin_manager;

import android.text.TextUtils;

import com.calletro.util.APLogger;
import com.calletro.util.StringUtil;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Plugin {

    /**
     * Instance field that createNewInstance uses as its log tag.
     */
    private final String TAG = Plugin.class.getSimpleName();

    public String identifier;

    public String className;

    /**
     * Applies only to a Plugin built outside Parser; Parser always overwrites it, with "0" when
     * the manifest has none.
     */
    public String isRequireStartupExecution ="false";

    public List<String> reactPackages = new ArrayList<>();

    public enum Type {
        UNDEFINED("UNDEFINED"),
        ERROR_MONITORING("error_monitoring"),
        ROOT_ACTIVITY_MANAGER("ROOT_ACTIVITY_MANAGER"),
        NAV_BAR("nav_bar"),
        PLAYER("PLAYER"),
        ANALYTICS("ANALYTICS"),
        NAVIGATION("NAVIGATION"),
        PUSH("PUSH"),
        BROADCASTER_SELECTOR("BROADCASTER_SELECTOR"),
        LOGIN("LOGIN"),
        GENERAL("GENERAL"),
        UI_COMPONENT("UI_COMPONENT"),
        AUTH("AUTH_PROVIDER"),
        ADVERTISEMENT("ADVERTISEMENT"),
        DEEP_LINKS("DEEP_LINKS"),
        DATA_SOURCE_PROVIDER("DATA_SOURCE_PROVIDER"),
        ARTICLE("ARTICLE"),
        AUDIO("AUDIO"),
        PHOTO_GALLERY("PHOTO_GALLERY"),
        CELL_STYLE_FAMILY("CELL_STYLE_FAMILY"),
        REACT_NATIVE("REACT_NATIVE");

        /**
         * Keyed by the upper-cased value, so "AUTH_PROVIDER" finds AUTH. The static block below
         * fills it once all constants exist, and Locale.ENGLISH keeps the conversion the same on
         * every device locale.
         */
        private static Map<String, Type> map = new HashMap<>();

        static {
            for (Type type: Type.values()) {
                map.put(type.value.toUpperCase(Locale.ENGLISH), type);
            }
        }

        private String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * Takes the manifest's type strings, such as "push_provider" or "menu", as well as the
         * type values. Returns null for an unknown value and throws on a null argument.
         */
        public static Type fromStr(String value) {
            // Tries Parser's manifest strings first and then the case-insensitive value map, so
            // both "auth_provider" and "Auth_Provider" give AUTH.
            try {
                return Parser.parseJsonPluginType(value);
            } catch (Exception e) {
                return map.get(value.toUpperCase(Locale.ENGLISH));
            }
        }

        @Override
        public String toString() {
            // Returns the value rather than the constant name, so AUTH prints as "AUTH_PROVIDER".
            return value;
        }
    }

    public Type type;
    public String name;
    public String manifestVersion;

    @Deprecated
    public Map<String, String> configuration = new HashMap<String, String>();
    public Map<String, String> defaultLocalization = new HashMap<String, String>();
    public String reactBundleUrl;

    public boolean screen;

    // For ReactNative plugins
    public boolean isRNPlugin;

    /**
     * Raw configuration values, replaced as a whole by setConfiguration.
     */
    private Map<String,JsonElement> new_configuration = new HashMap<String,JsonElement>();
    /**
     * Returns null when className is null, when a CELL_STYLE_FAMILY plugin has an empty class
     * name, or when reflection fails; the last case is logged. An empty class name for any other
     * type reaches Class.forName and is logged as a failure. The named class needs an accessible
     * no-argument constructor.
     */
    public Object createNewInstance() {
        Object instance = null;

        if (this.className == null) {
            return instance;
        }

        if (TextUtils.isEmpty(this.className) && Type.CELL_STYLE_FAMILY == type) {
            return instance;
        }

        try {
            instance = Class.forName(this.className).newInstance();
        } catch (Exception ex) {
            String logTag = TAG;
            String logMessage = "Failed to create a new plugin instance " +
                " of type " + this.type + ", name: " + this.name + ", id: " +
                this.identifier + ", class name: " + this.className;
            APLogger.error(logTag, logMessage, ex);
        }
        return instance;


    }

    /**
     * Stores the given map by reference and rebuilds configuration from it. Primitives become
     * their plain text, so 5 gives "5". Objects and arrays become JSON text, so {"a":1} gives
     * "{\"a\":1}". Null and JsonNull values are left out. Later changes to the stored map do not
     * reach configuration.
     */
    public void setConfiguration(Map<String, JsonElement> _new_configuration) { //new properties way
        new_configuration = _new_configuration;
        configuration.clear();
        for (Map.Entry<String, JsonElement> param : new_configuration.entrySet()) {
            JsonElement jsonElement = param.getValue();
            if (jsonElement != null && !jsonElement.isJsonNull()) {
                String strValue = jsonElement.isJsonPrimitive() ? jsonElement.getAsString() : jsonElement.toString();
                configuration.put(param.getKey(), strValue);

            }
        }
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String,JsonElement> getConfiguration() { //new properties way
        return new_configuration;
    }

    public boolean isRequireStartupExecution() {
        // Interprets the stored text through StringUtil.booleanValue.
        return StringUtil.booleanValue(isRequireStartupExecution);
    }
}
