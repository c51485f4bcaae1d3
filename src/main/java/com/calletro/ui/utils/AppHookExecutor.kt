package com.calletro.ui.utils

import android.app.Activity
import com.calletro.plugin_manager.hook.ApplicationLoaderHookUpI
import com.calletro.plugin_manager.hook.HookListener
import io.reactivex.CompletableEmitter
import java.util.ArrayDeque
import java.util.Queue

/**
 * Helper class for chaining the activation of plugin's hooks.
 * Each hook gets to execute once its predecessor has finished.
 *
 * When all hooks have finished successfully, the `onComplete` callback is executed.
 *
 * @param activity Activity where hooks take place.
 * @param hooks List of hooks to execute.
 * @param onComplete Callback that gets executed when all hooks have finished successfully.
 */
class AppHookExecutor(
    @JvmField val activity: Activity,
    hooks: List<ApplicationLoaderHookUpI>,
    @JvmField val onComplete: CompletableEmitter,
    @JvmField val isAppReady: Boolean
) : HookListener {

    /**
     * The deque is a copy of the given list, so draining it here leaves the caller's list intact;
     * an empty list completes at once.
     */
    @JvmField val hooks: Queue<ApplicationLoaderHookUpI> = ArrayDeque(hooks)

    init {
        // Work starts inside the constructor, so onComplete may run before the constructor
        // returns.
        next()
    }

    private fun next() {
        val hook = hooks.poll()
        if (hook == null) {
            onComplete.onComplete()
            return
        }

        // Hooks always start on the UI thread, but onComplete runs on whichever thread reported
        // the last finish.
        activity.runOnUiThread {
            if (isAppReady) {
                hook.executeOnApplicationReady(activity, this)
            } else {
                hook.executeOnStartup(activity, this)
            }
        }
    }

    /**
     * Each finish report consumes one hook, so a duplicate report skips the next hook.
     */
    override fun onHookFinished() {
        next()
    }
}
