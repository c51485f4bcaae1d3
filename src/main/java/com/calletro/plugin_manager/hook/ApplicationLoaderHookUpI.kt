/*
 * Each step receives the activity and a HookListener to call when that step is done.
 */
package com.calletro.plugin_manager.hook

import android.app.Activity

/** A plug-in that runs its step at start and when the app is ready, then tells the listener. */
interface ApplicationLoaderHookUpI {
    fun executeOnStartup(activity: Activity, listener: HookListener)

    fun executeOnApplicationReady(activity: Activity, listener: HookListener)
}
