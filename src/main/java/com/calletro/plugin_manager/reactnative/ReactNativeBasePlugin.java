package com.calletro.plugin_manager.reactnative;

import com.calletro.plugin_manager.Plugin;

/**
 * Enables plugins to set React Native configuration properties to the application.
 */
public abstract class ReactNativeBasePlugin {

	/**
	 * Set by the plugin loader; getPlugin returns null until then.
	 */
	public Plugin plugin;

	public Plugin getPlugin() {
		return plugin;
	}

	public void setPlugin(Plugin plugin) {
		this.plugin = plugin;
	}
}
