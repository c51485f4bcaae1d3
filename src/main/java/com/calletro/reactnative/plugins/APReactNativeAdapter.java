/*
 * Turns the React package class names in the attached plugin's configuration into ReactPackage
 * instances through PackagesExtractor; setPlugin must have been called first, since the plugin is
 * used unchecked.
 */
package com.calletro.reactnative.plugins;

import com.calletro.plugin_manager.Plugin;
import com.calletro.plugin_manager.reactnative.ReactNativeBasePlugin;
import com.calletro.reactnative.utils.PackagesExtractor;
import com.facebook.react.ReactPackage;

import java.util.List;

public class APReactNativeAdapter extends ReactNativeBasePlugin {
	
    public final String TAG = getClass().getSimpleName();

    public List<ReactPackage> getPackagesFromPluginConfiguration() {
		Plugin plugin = getPlugin();
		PackagesExtractor extractor = new PackagesExtractor();
		return extractor.getReactPackagesForNames(plugin.reactPackages);
    }

}
