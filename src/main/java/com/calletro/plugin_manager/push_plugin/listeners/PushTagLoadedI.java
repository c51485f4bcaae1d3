/*
 * Receives a push service's tag list, together with the service it came from.
 */
package com.calletro.plugin_manager.push_plugin.listeners;

import com.calletro.plugin_manager.push_plugin.helper.PushPluginsType;

import java.util.List;

public interface PushTagLoadedI {
    void pushTagsLoaded(PushPluginsType pushPluginType, List<String> tags);
}
