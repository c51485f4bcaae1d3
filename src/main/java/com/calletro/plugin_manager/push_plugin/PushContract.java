/*
 * The tag calls return nothing and answer through callbacks. PushTagRegistrationI reports on
 * adding and removing tags, and PushTagLoadedI delivers the tag list; each callback names a
 * PushPluginsType. setPluginParams takes the plug-in's configuration as a string map, and
 * setPushEnabled switches delivery with a flag.
 */
package com.calletro.plugin_manager.push_plugin;

import android.content.Context;

import com.calletro.plugin_manager.push_plugin.helper.PushPluginsType;
import com.calletro.plugin_manager.push_plugin.listeners.PushTagLoadedI;
import com.calletro.plugin_manager.push_plugin.listeners.PushTagRegistrationI;

import java.util.List;
import java.util.Map;

/**
 * What a push plug-in offers PushManager: its start, registration, tags and on/off switch.
 */
public interface PushContract {
    void initPushProvider(Context context);

    void registerPushProvider(Context context, String registrationId);

    void addTagToProvider(Context context, List<String> tags, PushTagRegistrationI callback);

    void removeTagToProvider(Context context, List<String> tags, PushTagRegistrationI callback);

    void getTagList(Context context, PushTagLoadedI callback);

    void setPushEnabled(Context context, boolean enabled);

    PushPluginsType getPluginType();

    void setPluginParams(Map<String, String> params);
}
