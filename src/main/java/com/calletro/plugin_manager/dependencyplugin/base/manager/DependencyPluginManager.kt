/*
 * Keeps, for each sender plugin, the receiver plugins that share its dependency type, and lets
 * subclasses look them up, drop them and forward named events to them. Every read and write of the
 * map holds the map's monitor.
 */
package com.calletro.plugin_manager.dependencyplugin.base.manager

import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.ReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.SenderPlugin
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import java.util.WeakHashMap

open class DependencyPluginManager {

    /**
     * The keys are weak, so an entry goes away once its sender is no longer reachable elsewhere,
     * even if removeReceiverPlugins is never called.
     */
    private val receiverMap = WeakHashMap<SenderPlugin,Collection<ReceiverPlugin>>()

    fun getReceiverPlugins(receiver: SenderPlugin): Collection<ReceiverPlugin>? {
        synchronized(receiverMap) {
            return receiverMap[receiver]
        }
    }

    /**
     * Takes a snapshot of the receivers at call time, so plugins initiated later are not added,
     * and a repeat call replaces the earlier list.
     */
    fun initDependentPlugin(senderPlugin: SenderPlugin) {
        PluginManager
            .getInstance()
            .allInitiatedPlugins
            .mapNotNull { it.instance as? ReceiverPlugin }
            .filter { it.dependencyType == senderPlugin.dependencyType }
            .also {
                synchronized(receiverMap) {
                    receiverMap.put(senderPlugin, it)
                }
            }
    }

    fun removeReceiverPlugins(receiver: SenderPlugin) {
        synchronized(receiverMap) {
            receiverMap.remove(receiver)
        }
    }

    /**
     * Looks receivers up in the map held by PlayerDependencyPluginManager and calls receiveEvent
     * on each; a sender with no entry there is ignored.
     */
    fun triggerEvent(eventName: String, sender: SenderPlugin) {
        PlayerDependencyPluginManager.getReceiverPlugins(sender)
            ?.forEach { it.receiveEvent(eventName, sender) }
    }
}
