/*
 * Turns lists of initiated plug-ins into hook closures and runs them in order through
 * HookExecutor. runAppHooks calls either the start-up or the application-ready entry point, and
 * runConsent shows each plug-in's consent notice. callPlugin wraps every call with start and end
 * analytics events. StartupHooks chains these runners so that each later stage begins only from
 * the previous stage's completion callback.
 */
package com.calletro.ui.utils

import android.app.Activity
import android.os.Bundle
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.IUserConsent
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.util.APLogger
import com.drabelix.tvbridge.global.utils.SimpleActivityLifecycleCallback
import java.util.ArrayDeque
import hook.HookCaller
import analytics.Analytics
import callback.HookCallback

fun runAppHooks(
    activity: Activity,
    hooks: List<PluginManager.InitiatedPlugin>,
    onComplete: HookCallback,
    isPost: Boolean
) {
    // The error callback is ignored here, so a start-up hook can only complete and cannot stop the
    // chain with an error.
    val hookCaller = HookCaller { plugin, onComplete, _ ->
        val instance = (plugin.instance as ApplicationLoaderHookUpI)
        if (isPost) {
            instance.executeOnApplicationReady(activity) {
                onComplete()
            }
        } else {
            instance.executeOnStartup(activity) { onComplete() }
        }
    }

    // The hook type only labels the analytics events; the isPost branch above is what picks the
    // entry point.
    val hookType = if (isPost) "post" else "pre"
    HookExecutor(
        activity,
        ArrayDeque(hooks.map { plugin -> plugin.callPlugin(hookCaller, hookType) }),
        onComplete
    )
}

fun runConsent(
    activity: Activity,
    hooks: List<PluginManager.InitiatedPlugin>,
    onComplete: HookCallback
) {
    val hookCaller = HookCaller { plugin, onComplete, onError ->
        val instance = (plugin.instance as IUserConsent)
        instance.presentStartupNotice(activity, object : IUserConsent.IListener {
            override fun onComplete() {
                onComplete()
            }

            // Consent errors are forwarded, so a failing notice stops the remaining consent
            // plug-ins and the later start-up stages.
            override fun onError(error: String, e: Throwable?) {
                onError(error, e)
            }
        })
    }

    HookExecutor(
        activity,
        ArrayDeque(hooks.map { plugin -> plugin.callPlugin(hookCaller, "post") }),
        onComplete
    )
}

private fun PluginManager.InitiatedPlugin.callPlugin(
    caller: HookCaller,
    type: String
): (onComplete: () -> Unit, onError: (String, Throwable?) -> Unit) -> Unit {
    return { onComplete, onError ->
        val data = mapOf(
            "plugin_id" to plugin.identifier,
            "hook_type" to type
        )

        // The start time is taken before the asynchronous call, so the duration spans the whole
        // wait. For example, a start at 1000 and an end at 1450 gives a hook_duration of "450".
        val hookStarted = System.currentTimeMillis()
        Analytics.trackEvent("hook_started", data, hookStarted)

        // Only the success path records hook_ended; errors pass straight to onError with no end
        // event.
        caller.call(this, {
            val hookEnded = System.currentTimeMillis()
            Analytics.onMilestone(
                "hook_ended",
                data + mapOf("hook_duration" to (hookEnded - hookStarted).toString())
            )
            onComplete()
        }, onError)
    }
}

/**
 * Runs the plug-ins' start-up steps on the app's first activity: the consent notices, then the
 * start-up hooks, then the hooks for the ready application; an error is logged and ends the chain.
 */
object StartupHooks : SimpleActivityLifecycleCallback() {
    private fun then(next: () -> Unit) = object : HookCallback {
        override fun onComplete() = next()
        override fun onError(error: Throwable) = APLogger.error("StartupHooks", "Start-up hooks stopped", error)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Unregistering first means only the first created activity starts the chain.
        activity.application.unregisterActivityLifecycleCallbacks(this)
        val plugins = PluginManager.getInstance()
        runConsent(activity, plugins.getConsentPlugins(), then {
            runAppHooks(activity, plugins.getStartupHookPlugins(), then {
                // The application-ready pass fetches the start-up hook plug-ins again, so each one
                // runs both entry points. Its final callback does nothing on completion.
                runAppHooks(activity, plugins.getStartupHookPlugins(), then {}, true)
            }, false)
        })
    }
}
