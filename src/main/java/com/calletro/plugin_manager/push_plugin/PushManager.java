/*
 * Sends push operations out to every push plugin the plugin manager has initiated, and keeps one
 * enabled flag in local storage. Each public method rebuilds the provider list through
 * getPushProviders. That method takes the initiated PUSH plugins, casts each to PushContract and
 * gives it its configuration before use. Plugins that fail the cast or setup are logged and
 * skipped, and a failure reading the list yields an empty list. Tag methods filter providers by
 * plugin type, and the single-type overloads wrap the type in a list and delegate.
 * initPushProviders initializes all providers and then reapplies the stored flag, so they start
 * with the saved setting.
 */
package com.calletro.plugin_manager.push_plugin;

import android.content.Context;

import com.calletro.plugin_manager.Plugin;
import com.calletro.plugin_manager.PluginManager;
import com.calletro.plugin_manager.push_plugin.helper.PushPluginsType;
import com.calletro.plugin_manager.push_plugin.listeners.PushTagLoadedI;
import com.calletro.plugin_manager.push_plugin.listeners.PushTagRegistrationI;
import com.calletro.storage.LocalStorage;
import com.calletro.util.APLogger;

import java.util.ArrayList;
import java.util.List;

public class PushManager {
    public static final String PUSH_NOTIFICATIONS_ENABLED_KEY = "push_notifications_enabled";
    public static final String TAG = "PushManager";

    public static void initPushProviders(Context context) {
        APLogger.debug(TAG, "init push provider");

        // The list is fetched once, so the size warning counts the same providers that were just
        // initialized.
        List<PushContract> pluginList = getPushProviders();

        for (PushContract pushPlugin : pluginList) {
            pushPlugin.initPushProvider(context);
        }

        if (pluginList.size() > 1) {
            APLogger.warn(TAG, "More than one Push Provider found. This can lead to issues for push providers that use GCM.");
        }

        // Reapplies the stored flag to every provider after init (true when nothing was ever
        // stored) and writes it back to storage.
        setPushEnabled(context, getPushNotificationEnabledFlag());
    }

    public static void registerPushProviders(Context context, String CCID) {

        APLogger.debug(TAG, "register push providers with registration id = " + CCID);

        for (PushContract pushPlugin : getPushProviders()) {
            pushPlugin.registerPushProvider(context, CCID);
        }
    }

    public static void removeTagToPlugins(Context context, PushPluginsType type, List<String> tagToRemove, PushTagRegistrationI callback) {
        List<PushPluginsType> typeToRemove = new ArrayList<PushPluginsType>();
        typeToRemove.add(type);
        removeTagToPlugins(context, typeToRemove, tagToRemove, callback);
    }

    public static void addTagToPlugins(Context context, PushPluginsType type, List<String> tagsToAdd, PushTagRegistrationI callback) {
        List<PushPluginsType> typesToAdd = new ArrayList<PushPluginsType>();
        typesToAdd.add(type);
        addTagToPlugins(context, typesToAdd, tagsToAdd, callback);
    }

    public static void addTagToPlugins(Context context, List<PushPluginsType> typesToAdd, List<String> tagsToAdd, PushTagRegistrationI callback) {
        for (PushContract pushPlugin : getPushProviders()) {

            // Matching uses the list's contains, so an empty typesToAdd matches no provider and
            // this method then never passes the callback on.
            if (typesToAdd.contains(pushPlugin.getPluginType())) {
                pushPlugin.addTagToProvider(context, tagsToAdd, callback);
            }
        }
    }

    public static void removeTagToPlugins(Context context, List<PushPluginsType> typesToRemove, List<String> tagToRemove, PushTagRegistrationI callback) {

        for (PushContract pushPlugin : getPushProviders()) {
            if (typesToRemove.contains(pushPlugin.getPluginType())) {
                pushPlugin.removeTagToProvider(context, tagToRemove, callback);
            }
        }
    }

    public static void getPluginTagList(Context context, PushPluginsType pushPluginsType, PushTagLoadedI callback) {
        for (PushContract pushPlugin : getPushProviders()) {
            // Every provider of the requested type is handed the same callback, not just the first
            // one found.
            if (pushPluginsType == pushPlugin.getPluginType()) {
                pushPlugin.getTagList(context, callback);
            }
        }
    }

    public static void setPushEnabled(Context context, boolean pushEnabled) {
        // The flag is stored before any provider is told, so getPushEnabled already returns the
        // new value even if a provider call throws.
        setPushNotificationsEnabledFlag(pushEnabled);
        for (PushContract pushPlugin : getPushProviders()) {
            pushPlugin.setPushEnabled(context, pushEnabled);
        }
    }

    /**
     * Reads the stored flag, not the providers' own state.
     */
    public static boolean getPushEnabled() {
        return getPushNotificationEnabledFlag();
    }

    /**
     * Matches the plugin type's name; when several match, the last one wins, and null means no
     * match.
     */
    public static PushContract getProvider(String providerType) {
        PushContract pushProvider = null;

        for (PushContract contract : getPushProviders()) {

            // Compares the enum constant's name exactly, so a null or differently cased
            // providerType never matches and null is returned.
            if (contract.getPluginType().name().equals(providerType)) {
                pushProvider = contract;
            }
        }

        return pushProvider;
    }

    /*
    private methods
     */

    private static boolean getPushNotificationEnabledFlag() {
        String pushEnabledFlagStr = LocalStorage.INSTANCE.get(PUSH_NOTIFICATIONS_ENABLED_KEY);
        // An absent key defaults to enabled; any stored string other than exactly "true" reads as
        // disabled, e.g. "TRUE" gives false.
        boolean pushEnabledFlagBool = true;

        if (pushEnabledFlagStr != null) {
            pushEnabledFlagBool = pushEnabledFlagStr.equals("true");
        }

        return pushEnabledFlagBool;
    }

    private static void setPushNotificationsEnabledFlag(boolean pushNotificationsEnabled) {
        LocalStorage.INSTANCE.set(PUSH_NOTIFICATIONS_ENABLED_KEY, (pushNotificationsEnabled ? "true" : "false"));
    }

    /**
     * Builds a new list on each call, so setPluginParams runs again on every public operation.
     */
    private static List<PushContract> getPushProviders() {
        List<PushContract> pushProviders = new ArrayList<PushContract>();

        try {
            List<PluginManager.InitiatedPlugin> plugins =  PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.PUSH);

            for (PluginManager.InitiatedPlugin pushPlugin : plugins) {
                try {
                    // The cast is inside the per-plugin try, so one plugin of the wrong type is
                    // logged and skipped without dropping the others.
                    PushContract instance = (PushContract) pushPlugin.instance;
                    instance.setPluginParams(pushPlugin.configuration);
                    pushProviders.add(instance);
                } catch (Exception e) {
                    APLogger.error(TAG, "fail to add push provider", e);
                }
            }
        } catch (Exception e) {
            APLogger.error(TAG, "fail to read push plugins list", e);
        }

        return pushProviders;
    }

}
