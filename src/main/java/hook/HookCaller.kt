/*
 * A single-method interface, so a lambda can run a plug-in hook and report its outcome.
 */
package hook

import com.calletro.plugin_manager.PluginManager

/** Runs one plug-in's hook, then calls [call]'s onComplete, or onError with what went wrong. */
fun interface HookCaller {
    fun call(plugin: PluginManager.InitiatedPlugin, onComplete: () -> Unit, onError: (String, Throwable?) -> Unit)
}
