/*
 * Turns a JSON array of plugin manifests into Plugin objects. parsePlugins has Gson read the array
 * as raw JsonElements, binds each element to the nested JsonPlugin classes, and passes it to
 * getConvertedPlugin, which copies the fields across and calls parseJsonPluginType to map the
 * manifest type string to Plugin.Type. A bad element is logged and skipped, so the others still
 * load. If the array itself cannot be read, the error is logged and the method returns an empty
 * list.
 */
package com.calletro.plugin_manager;

import com.calletro.util.APLogger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Parser {
    /**
     * Log tag for every APLogger message this parser writes.
     */
    private static final String LOG_TAG = "PluginManagerParser";

    /**
     * Manifest types that have no branch of their own in parseJsonPluginType; all of them map to
     * REACT_NATIVE, and this list is checked only after every explicit comparison has failed.
     */
    private static final List<String> sReactPluginTypes = Arrays.asList(
            "nav_item",
            "payments",
            "cell_builder",
            "player_overlay"
    );

    public static class JsonPlugin {
        public JsonInnerPlugin plugin;
        public Map<String,JsonElement> configuration_json;
        public List<String> ui_frameworks;

        /**
         * Gson can still build this class through reflection even though the constructor is
         * private.
         */
        private JsonPlugin() {}

        public static class JsonInnerPlugin {
            public JsonApi api;
            public String type;
            public String identifier;
            public String name;
            @SerializedName("react_native")
            public boolean isRNPlugin;
            public Localizations localizations;
            @SerializedName("manifest_version")
            public String manifestVersion;
            @SerializedName("screen")
            public boolean screen;
            @SerializedName("react_bundle_url")
            public Object reactBundleUrl;

            public static class Localizations {
                public List<LocalizationEntry> fields;

                private Localizations() {}

                /**
                 * Treats a missing list the same as an empty one, so callers need only this check
                 * before they iterate over fields.
                 */
                public boolean isEmpty() {
                    return null == fields || fields.isEmpty();
                }
            }

            public static class LocalizationEntry {
                public String key;
                public String label;
                public String initial_value;

                private LocalizationEntry() {}
            }

            public static class JsonApi {
                public String class_name;
                @SerializedName("react_packages")
                public String[] reactPackages;
                /**
                 * Kept as text. getConvertedPlugin supplies "0" when it is absent, and
                 * Plugin.isRequireStartupExecution() reads it later.
                 */
                public String require_startup_execution;
            }
        }

    }


    /**
     * Can throw for an unknown or missing type string, or when the manifest has no "plugin"
     * object. parsePlugins catches this for each element separately.
     */
    private Plugin getConvertedPlugin(final JsonPlugin jplugin) throws Exception {
        Plugin plugin = new Plugin();
        JsonPlugin.JsonInnerPlugin.JsonApi api = jplugin.plugin.api;
        if (api != null) {
            plugin.className = api.class_name;
            final String isRequireStartupExecution = api.require_startup_execution;
            if (isRequireStartupExecution != null) {
                plugin.isRequireStartupExecution = isRequireStartupExecution;
            } else {
                // This default replaces the "false" set in Plugin's field initializer, so every
                // parsed plugin has a non-null value.
                plugin.isRequireStartupExecution = "0";
            }
            if (api.reactPackages != null) {
                plugin.reactPackages = Arrays.asList(api.reactPackages);
            }
        }
        // The type must be parsed before the adapter check below, because that check depends on
        // it. A null type string throws NullPointerException in parseJsonPluginType.
        plugin.type = parseJsonPluginType(jplugin.plugin.type);

        // Use APReactNativeAdapter for RN Plugins
        if (null == plugin.className &&
                plugin.type == Plugin.Type.UI_COMPONENT) {
            // Applied only when the manifest has no api object or no class_name in it; an explicit
            // class_name always takes precedence.
            plugin.className = "com.calletro.reactnative.plugins.APReactNativeAdapter";
        }

        plugin.identifier = jplugin.plugin.identifier;
        plugin.manifestVersion = jplugin.plugin.manifestVersion;
        if (jplugin.configuration_json != null) {
            // Also rebuilds the flattened string map in Plugin.configuration.
            plugin.setConfiguration(jplugin.configuration_json); //new properties way
        }
        plugin.name = jplugin.plugin.name;
        plugin.isRNPlugin = jplugin.plugin.isRNPlugin;

        plugin.screen = jplugin.plugin.screen;

        // A string is used as it is. For an object such as {"android":"a.js","ios":"b.js"}, only
        // the "android" value ("a.js") is kept. Any other JSON shape leaves reactBundleUrl null. A
        // non-string "android" value throws ClassCastException, and the plugin is then skipped.
        Object bundleUrl = jplugin.plugin.reactBundleUrl;
        if (bundleUrl != null) {

            if (bundleUrl instanceof String) {
                plugin.reactBundleUrl = (String)bundleUrl;
            } else if (bundleUrl instanceof LinkedTreeMap) {
                plugin.reactBundleUrl = (String)((LinkedTreeMap)bundleUrl).get("android");
            }
        }

        if (jplugin.plugin.localizations != null && !jplugin.plugin.localizations.isEmpty()) {

            // A key that appears twice keeps the initial_value of its last entry, because
            // HashMap.put overwrites earlier values.
            for (JsonPlugin.JsonInnerPlugin.LocalizationEntry entry: jplugin.plugin.localizations.fields) {
                plugin.defaultLocalization.put(entry.key, entry.initial_value);
            }
        }
        return plugin;
    }

    /**
     * Never returns null. The result holds the plugins that were converted, in the order they
     * appear in the array.
     */
    public List<Plugin> parsePlugins(String pluginsJson) {


        List<Plugin> plugins = new ArrayList<Plugin>();
        try {

            Object obj;
            // Keeps the name of the most recently deserialized element so the conversion error
            // message can name the plugin that failed.
            String pluginName = null; // for debug purposes
            Gson gson = new Gson();
            // The TypeToken keeps the generic type, so Gson returns a list of JsonElement. Each
            // element can then be bound on its own, and a malformed element does not stop the
            // whole array from loading.
            Type deserializedPluginsListType = new TypeToken<ArrayList<JsonElement>>() {
            }.getType();
            // For null or empty input Gson returns null. The loop then throws
            // NullPointerException, which the outer catch turns into an empty result.
            List<JsonElement> pluginElements = gson.fromJson(pluginsJson, deserializedPluginsListType);

            for (JsonElement pluginElement : pluginElements) {
                obj = pluginElement;
                JsonPlugin jplugin;
                try {
                    jplugin = gson.fromJson(pluginElement, JsonPlugin.class);
                    // Reading the name inside this try means an element with no "plugin" object
                    // counts as a deserialization failure and is skipped.
                    pluginName = jplugin.plugin.name;
                } catch (Exception e) {
                    APLogger.error(LOG_TAG, "Failed to deserialize plugin from json. " + obj, e);
                    continue;
                }
                try {
                    plugins.add(getConvertedPlugin(jplugin));
                } catch (Exception e) {
                    APLogger.error(LOG_TAG, "Error parsing plugin '" + pluginName + "' from plugin json :"
                            + e.getMessage() + ", will continue to next element", e);
                }
            }

        } catch (Exception e) {
            // Only this catch can abort the whole list. It logs without the exception object.
            APLogger.error(LOG_TAG, "Error parsing plugins list json, abort with empty list");
        }

        return plugins;
    }

    /**
     * The type strings used in manifests. Several differ from the enum they map to: "menu" maps to
     * ROOT_ACTIVITY_MANAGER, "universal_links" to DEEP_LINKS and "auth_provider" to AUTH.
     */
    public interface  JsonPluginTypes {
        public static final String ADVERTISEMENT = "advertisement";
        public static final String PLAYER_TYPE = "player";
        public static final String BROADCASTER_SELECTOR = "broadcaster_selector";
        public static final String ARTICLE = "article";
        public static final String GENERAL = "general";
        public static final String UI_COMPONENT = "ui_component";
        public static final String ANALYTICS = "analytics";
        public static final String PHOTO_GALLERY = "photo_gallery";
        public static final String NAVIGATION = "navigation";
        public static final String CELL_STYLE_FAMILY = "cell_style_family";
        public static final String LOGIN = "login";
        public static final String PUSH = "push_provider";
        public static final String MENU_TYPE = "menu";
        public static final String AUTH = "auth_provider";
        public static final String ERROR_MONITORING = "error_monitoring";
        public static final String DATA_SOURCE_PROVIDER = "data_source_provider";
        public static final String DEEP_LINKS = "universal_links";
        public static final String AUDIO = "audio";
        public static final String NAV_BAR = "nav_bar";
    }

    /**
     * Matches exact, case-sensitive strings, so "player" gives PLAYER but "Player" throws.
     * Plugin.Type.fromStr relies on this exception to fall back to its own lookup.
     */
    static Plugin.Type parseJsonPluginType(String jsonType) throws Exception {
        Plugin.Type pluginType;

        if (jsonType.equals(JsonPluginTypes.PLAYER_TYPE) ) {
            pluginType = Plugin.Type.PLAYER;
        } else if (jsonType.equals(JsonPluginTypes.BROADCASTER_SELECTOR) ) {
            pluginType = Plugin.Type.BROADCASTER_SELECTOR;
        } else if (jsonType.equals(JsonPluginTypes.ARTICLE) ) {
            pluginType = Plugin.Type.ARTICLE;
        } else  if (jsonType.equals(JsonPluginTypes.GENERAL) ) {
            pluginType = Plugin.Type.GENERAL;
        } else if (jsonType.equals(JsonPluginTypes.UI_COMPONENT) ) {
            pluginType = Plugin.Type.UI_COMPONENT;
        } else if (jsonType.equals(JsonPluginTypes.ADVERTISEMENT) ) {
            pluginType = Plugin.Type.ADVERTISEMENT;
        } else if (jsonType.equals(JsonPluginTypes.ANALYTICS)) {
            pluginType = Plugin.Type.ANALYTICS;
        } else if (jsonType.equals(JsonPluginTypes.PHOTO_GALLERY)) {
            pluginType = Plugin.Type.PHOTO_GALLERY;
        } else if (jsonType.equals(JsonPluginTypes.NAVIGATION)) {
            pluginType = Plugin.Type.NAVIGATION;
        } else if (jsonType.equals(JsonPluginTypes.CELL_STYLE_FAMILY)) {
            pluginType = Plugin.Type.CELL_STYLE_FAMILY;
        } else if (jsonType.equals(JsonPluginTypes.LOGIN)) {
            pluginType = Plugin.Type.LOGIN;
        } else if (jsonType.equals(JsonPluginTypes.PUSH)) {
            pluginType = Plugin.Type.PUSH;
        } else if (jsonType.equals(JsonPluginTypes.MENU_TYPE)) {
            pluginType = Plugin.Type.ROOT_ACTIVITY_MANAGER;
        } else if (jsonType.equals(JsonPluginTypes.DEEP_LINKS)) {
            pluginType = Plugin.Type.DEEP_LINKS;
        } else if (jsonType.equals(JsonPluginTypes.AUTH)) {
            pluginType = Plugin.Type.AUTH;
        } else if (jsonType.equals(JsonPluginTypes.ERROR_MONITORING)) {
            pluginType = Plugin.Type.ERROR_MONITORING;
        } else if (jsonType.equals(JsonPluginTypes.DATA_SOURCE_PROVIDER)) {
            pluginType = Plugin.Type.DATA_SOURCE_PROVIDER;
        } else if (jsonType.equals(JsonPluginTypes.AUDIO)) {
            pluginType = Plugin.Type.AUDIO;
        } else if (jsonType.equals(JsonPluginTypes.NAV_BAR)) {
            pluginType = Plugin.Type.NAV_BAR;
        } else if (sReactPluginTypes.contains(jsonType)) {
            pluginType = Plugin.Type.REACT_NATIVE;
        } else {
            // This exception is how both getConvertedPlugin and Type.fromStr learn that a type is
            // unknown.
            throw new Exception("Bad plugin type: " + jsonType);
        }

        return pluginType;
    }
}
