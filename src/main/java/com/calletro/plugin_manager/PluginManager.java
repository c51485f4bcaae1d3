/*
 * Registry of plug-ins keyed by identifier, rebuilt from each manifest JSON. Entries live in
 * plugins, instances are created lazily by initiatePlugin and cached in initiatedPlugins, and
 * disabledPlugins marks identifiers that were switched off. The getters that return only enabled
 * plug-ins skip those, but getPluginInstance and initiatePlugin do not. Every public method
 * synchronizes on the single instance, so the three collections change together, and
 * handPluginModel is the one place where an instance receives its entry.
 */
package com.calletro.plugin_manager;

import com.calletro.plugin_manager.delayedplugin.DelayedPlugin;
import com.calletro.plugin_manager.reactnative.ReactNativeBasePlugin;
import com.calletro.util.APLogger;
import com.calletro.util.AppData;
import com.calletro.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the plug-ins of the plug-in manifest, creates their instances on first use and switches
 * them on and off. The manifest is the remote plug-in configuration, kept in the app properties so
 * it is there from the start.
 */
public class PluginManager {
    private static final String TAG = "PluginManager";
    private static final String PLUGINS_PROPERTY = "remote_plugin_configurations";

    private static PluginManager instance;

    /**
     * A plug-in with its instance and its configuration as strings.
     */
    public static class InitiatedPlugin {
        public final Plugin plugin;
        public final Object instance;
        public final Map<String, String> configuration;

        InitiatedPlugin(Plugin plugin, Object instance) {
            this.plugin = plugin;
            this.instance = instance;
            // Refers to the configuration of the manifest this record was built from; loadPlugins
            // builds a new record, so the record follows a new manifest.
            this.configuration = plugin.configuration;
        }
    }

    private String configurationsJson;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, InitiatedPlugin> initiatedPlugins = new LinkedHashMap<>();
    /**
     * loadPlugins does not clear this, so a plug-in that was switched off stays off if a new
     * manifest still names it.
     */
    private final Set<String> disabledPlugins = new HashSet<>();

    public static synchronized PluginManager getInstance() {
        if (instance == null) {
            instance = new PluginManager();
            // Only the first call reads the stored manifest; when nothing is stored, the manager
            // starts empty and getConfigurationsJson returns null.
            String stored = AppData.getProperty(PLUGINS_PROPERTY);
            if (StringUtil.isNotEmpty(stored)) {
                instance.loadPlugins(stored);
            }
        }
        return instance;
    }

    /**
     * Takes a new manifest and keeps it in the app properties; instances of plug-ins that stay are
     * kept.
     */
    public synchronized void setRemotePluginConfiguration(String json) {
        AppData.setProperty(PLUGINS_PROPERTY, json);
        loadPlugins(json);
    }

    private void loadPlugins(String json) {
        configurationsJson = json;
        // A later entry with the same identifier replaces an earlier one and keeps the earlier
        // one's position in the map.
        plugins.clear();
        for (Plugin plugin : new Parser().parsePlugins(json)) {
            plugins.put(plugin.identifier, plugin);
        }
        // Instances of plug-ins that the new manifest drops are forgotten; the rest keep their
        // instance but receive the new entry and a new record. Example: with a and b initiated and
        // a new manifest of b and c, only b remains, and c waits for its first use.
        initiatedPlugins.keySet().retainAll(plugins.keySet());
        for (Map.Entry<String, InitiatedPlugin> entry : initiatedPlugins.entrySet()) {
            Plugin plugin = plugins.get(entry.getKey());
            Object pluginInstance = entry.getValue().instance;
            handPluginModel(pluginInstance, plugin);
            entry.setValue(new InitiatedPlugin(plugin, pluginInstance));
        }
    }

    public synchronized String getConfigurationsJson() {
        return configurationsJson;
    }

    public synchronized Plugin getPlugin(String identifier) {
        return plugins.get(identifier);
    }

    public synchronized Map<Plugin.Type, List<Plugin>> getPluginsMap() {
        // Types are keyed in the order they first appear, so entries A(x), B(y), C(x) give x: [A,
        // C] and y: [B]. Each call builds a new map and new lists.
        Map<Plugin.Type, List<Plugin>> map = new LinkedHashMap<>();
        for (Plugin plugin : plugins.values()) {
            List<Plugin> ofType = map.get(plugin.type);
            if (ofType == null) {
                map.put(plugin.type, ofType = new ArrayList<>());
            }
            ofType.add(plugin);
        }
        return map;
    }

    /**
     * The instance of the manifest's plug-in of this class, created once; null when the manifest
     * names none.
     */
    public synchronized <T> T getPluginInstance(Class<T> cls) {
        // Compares the entry's className with the class's full name and takes the first match. It
        // creates the instance even for a disabled plug-in, and returns null when the created
        // object is not of that class.
        for (Plugin plugin : plugins.values()) {
            if (cls.getName().equals(plugin.className)) {
                Object instance = initiatePlugin(plugin).instance;
                return cls.isInstance(instance) ? cls.cast(instance) : null;
            }
        }
        return null;
    }

    /**
     * Creates the plug-in's instance once and hands it its manifest entry.
     */
    public synchronized InitiatedPlugin initiatePlugin(Plugin plugin) {
        // Keyed by identifier, so every later call returns the same instance and the Plugin passed
        // in is ignored.
        InitiatedPlugin initiated = initiatedPlugins.get(plugin.identifier);
        if (initiated == null) {
            Object pluginInstance = plugin.createNewInstance();
            handPluginModel(pluginInstance, plugin);
            initiated = new InitiatedPlugin(plugin, pluginInstance);
            initiatedPlugins.put(plugin.identifier, initiated);
        }
        return initiated;
    }

    private static void handPluginModel(Object pluginInstance, Plugin plugin) {
        if (pluginInstance instanceof GenericPluginI) {
            ((GenericPluginI) pluginInstance).setPluginModel(plugin);
        }
        if (pluginInstance instanceof ReactNativeBasePlugin) {
            ((ReactNativeBasePlugin) pluginInstance).setPlugin(plugin);
        }
    }

    /**
     * The enabled plug-in with this identifier, initiated; null when there is none.
     */
    public synchronized InitiatedPlugin getInitiatedPlugin(String identifier) {
        Plugin plugin = plugins.get(identifier);
        // An unknown or disabled identifier gives null without creating anything.
        return plugin == null || !isPluginEnabled(identifier) ? null : initiatePlugin(plugin);
    }

    public synchronized List<InitiatedPlugin> getInitiatedPlugins(Plugin.Type type) {
        List<InitiatedPlugin> result = new ArrayList<>();
        for (Plugin plugin : plugins.values()) {
            // Manifest order; each enabled plug-in of the type is created here if it does not
            // exist yet.
            if (plugin.type == type && isPluginEnabled(plugin.identifier)) {
                result.add(initiatePlugin(plugin));
            }
        }
        return result;
    }

    public synchronized List<InitiatedPlugin> getAllInitiatedPlugins() {
        List<InitiatedPlugin> result = new ArrayList<>();
        for (Plugin plugin : plugins.values()) {
            if (isPluginEnabled(plugin.identifier)) {
                result.add(initiatePlugin(plugin));
            }
        }
        return result;
    }

    public synchronized boolean isPluginEnabled(String identifier) {
        return plugins.containsKey(identifier) && !disabledPlugins.contains(identifier);
    }

    /**
     * Switches a plug-in back on, handing it its manifest entry again.
     */
    public synchronized boolean enablePlugin(String identifier) {
        Plugin plugin = plugins.get(identifier);
        if (plugin == null) {
            APLogger.error(TAG, "No plugin " + identifier + " to enable");
            return false;
        }
        // Only an identifier that was actually off receives its entry again; enabling a plug-in
        // that is already on returns true and does nothing else.
        if (disabledPlugins.remove(identifier)) {
            handPluginModel(initiatePlugin(plugin).instance, plugin);
        }
        return true;
    }

    /**
     * Only a plug-in that can stop while the app runs (DelayedPlugin) is switched off.
     */
    public synchronized boolean disablePlugin(String identifier) {
        Plugin plugin = plugins.get(identifier);
        if (plugin == null) {
            APLogger.error(TAG, "No plugin " + identifier + " to disable");
            return false;
        }
        if (disabledPlugins.contains(identifier)) {
            return true;
        }
        // The instance is created if needed, because only the object can tell whether it is a
        // DelayedPlugin and whether it stopped. Any other plug-in, or a disable() that returns
        // false, stays on and gives false.
        Object pluginInstance = initiatePlugin(plugin).instance;
        if (pluginInstance instanceof DelayedPlugin && ((DelayedPlugin) pluginInstance).disable()) {
            disabledPlugins.add(identifier);
            return true;
        }
        return false;
    }

    /**
     * True when every plug-in of the type was enabled; false for no type.
     */
    public synchronized boolean enableAllPlugins(Plugin.Type type) {
        // A null type starts at false. enablePlugin fails only for an unknown identifier, and
        // these identifiers come from the manifest, so a non-null type always gives true.
        boolean enabled = type != null;
        for (Plugin plugin : plugins.values()) {
            if (plugin.type == type) {
                enabled &= enablePlugin(plugin.identifier);
            }
        }
        return enabled;
    }

    public synchronized boolean disableAllPlugins(Plugin.Type type) {
        // Here a single plug-in can fail: with two plug-ins of the type where one is not a
        // DelayedPlugin, the result is false, but the other is still switched off, because &=
        // keeps looping.
        boolean disabled = type != null;
        for (Plugin plugin : plugins.values()) {
            if (plugin.type == type) {
                disabled &= disablePlugin(plugin.identifier);
            }
        }
        return disabled;
    }
}
