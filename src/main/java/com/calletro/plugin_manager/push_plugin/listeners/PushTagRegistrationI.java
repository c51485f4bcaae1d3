/*
 * Answers to adding and to removing tags, one method for each, with the push service and whether
 * the change succeeded.
 */
package com.calletro.plugin_manager.push_plugin.listeners;

import com.calletro.plugin_manager.push_plugin.helper.PushPluginsType;

public interface PushTagRegistrationI {
    void pushRregistrationTagComplete(PushPluginsType pushPluginType, boolean success);

    void pushUnregistrationTagComplete(PushPluginsType pushPluginType, boolean success);
}
