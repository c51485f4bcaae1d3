/*
 * Gives empty bodies for every activity lifecycle callback except onActivityCreated, so subclasses
 * only override the events they need.
 */
package com.drabelix.tvbridge.global.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Abstract because onActivityCreated is left for each subclass to implement.
 */
abstract class SimpleActivityLifecycleCallback : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) { }
    override fun onActivityResumed(activity: Activity) { }
    override fun onActivityPaused(activity: Activity) { }
    override fun onActivityStopped(activity: Activity) { }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
    override fun onActivityDestroyed(activity: Activity) { }
}
