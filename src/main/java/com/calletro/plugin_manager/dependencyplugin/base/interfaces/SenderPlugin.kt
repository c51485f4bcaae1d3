/*
 * Pairs with ReceiverPlugin through the shared dependencyType string.
 */
package com.calletro.plugin_manager.dependencyplugin.base.interfaces

/** A plug-in whose events reach the receivers of the same dependency type. */
interface SenderPlugin {
    val dependencyType: String
}
