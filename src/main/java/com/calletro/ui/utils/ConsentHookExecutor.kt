package com.calletro.ui.utils

import android.app.Activity
import com.calletro.plugin_manager.cmp.IUserConsent
import io.reactivex.CompletableEmitter
import java.util.ArrayDeque
import java.util.Queue

/**
 * Helper class for chaining the activation of plugin's hooks.
 * Each hook gets to execute once its predecessor has finished.
 *
 * When all hooks have finished successfully, the `onComplete` callback is executed.
 *
 * In case any of the hooks will provide an error, the `onComplete` callback will get the reported error.
 * The rest of the hooks won't get to run in case any of the hook will produce an error.
 *
 * @param activity Activity where hooks take place.
 * @param hooks List of hooks to execute.
 * @param onComplete Callback that gets executed when all hooks have finished successfully.
 */
class ConsentHookExecutor(
    @JvmField val activity: Activity,
    hooks: List<IUserConsent>,
    @JvmField val onComplete: CompletableEmitter
) : IUserConsent.IListener {

    @JvmField val hooks: Queue<IUserConsent> = ArrayDeque(hooks)

    init {
        next()
    }

    private fun next() {
        val hook = hooks.poll()
        if (hook == null) {
            onComplete.onComplete()
            return
        }

        activity.runOnUiThread {
            // The listener is this executor, so the hook's report drives the next step.
            hook.presentStartupNotice(activity, this)
        }
    }

    override fun onComplete() {
        next()
    }

    /**
     * An error stops the chain: the remaining hooks are never polled and onComplete.onComplete is
     * not called.
     */
    override fun onError(error: String, e: Throwable?) {
        // Without a throwable, the message is wrapped in a RuntimeException so the callback always
        // gets one.
        onComplete.onError(e ?: RuntimeException(error))
    }
}
