/*
 * The listener ends the step with onComplete, or with onError, which carries a message and an
 * optional cause.
 */
package com.calletro.plugin_manager.cmp

import android.app.Activity

/** A consent plug-in that shows its notice at start and reports when the user is done. */
interface IUserConsent {
    fun presentStartupNotice(activity: Activity, listener: IListener)

    interface IListener {
        fun onComplete()

        fun onError(error: String, e: Throwable?)
    }
}
