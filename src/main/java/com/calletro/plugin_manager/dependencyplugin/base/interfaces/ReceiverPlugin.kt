/*
 * Each event arrives as a name, together with the plug-in that sent it.
 */
package com.calletro.plugin_manager.dependencyplugin.base.interfaces

/** A plug-in that takes the events of the senders of its dependency type. */
interface ReceiverPlugin {
    val dependencyType: String

    fun receiveEvent(eventName: String, sender: SenderPlugin)
}
