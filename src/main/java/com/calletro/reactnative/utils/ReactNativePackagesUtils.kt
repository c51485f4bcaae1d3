/*
 * Collects React Native package names from the plugins of an injected PluginManager and turns them
 * into ReactPackage instances through PackagesExtractor. inject must be called first; until then
 * pluginManager is null and the name list is empty.
 */
package com.calletro.reactnative.utils

import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.facebook.react.ReactPackage

class ReactNativePackagesUtils {

    var pluginManager: PluginManager? = null

    /**
     * Merges every plugin list in pluginsMap, keeps plugins flagged isRNPlugin and joins their
     * reactPackages into one list, keeping duplicates.
     */
    fun getAllReactNativePackageNames(): List<String> {
        return pluginManager
            ?.pluginsMap
            ?.values
            ?.flatten()
            ?.filter { it.isRNPlugin }
            ?.map { it.reactPackages }
            ?.flatten()
            ?.toList()
            ?: emptyList()
    }

    fun getPackagesFromPluginConfiguration(): List<ReactPackage> {
        val packagesNames = getAllReactNativePackageNames()
        return PackagesExtractor().getReactPackagesForNames(packagesNames)
    }

    fun inject(pluginManager: PluginManager) {
        this.pluginManager = pluginManager
    }

}
