/*
 * Runs queued asynchronous hooks one at a time on the UI thread, and starts as soon as it is
 * constructed. Each hook starts only after the previous one reports completion, and any error ends
 * the run.
 */
package com.calletro.ui.utils

import android.app.Activity
import java.util.ArrayDeque
import callback.HookCallback

internal class HookExecutor(
    private val activity: Activity,
    private val hooks: ArrayDeque<(onComplete: () -> Unit, onError: (String, Throwable?) -> Unit) -> Unit>,
    private val onComplete: HookCallback,
) {

    init {
        next()
    }

    private fun next() {
        // An empty queue means every hook has completed. A hook that calls neither callback leaves
        // the run waiting.
        val hook = hooks.poll() ?: return onComplete.onComplete()

        activity.runOnUiThread {
            hook(::next, ::onError)
        }
    }

    private fun onError(msg: String, error: Throwable?) {
        onComplete.onError(error ?: RuntimeException(msg))
    }

}
