/*
 * Takes only screen_view events and hands their screen name and params to onOpenScreen for
 * subclasses; it never takes timed events.
 */
package com.calletro.analytics.adapters

import java.util.TreeMap

/**
 * Handles the "screen_view" event, named by its "screen_name" param, through onOpenScreen.
 */
open class AnalyticsScreenAdapter : IAnalyticsAdapter {

    override fun routeEvent(event: String?, params: TreeMap<String, String>?): Boolean {
        if (event != SCREEN_VIEW) return false
        // Missing params, or params without screen_name, give the name "N/A".
        onOpenScreen(params?.get(SCREEN_NAME) ?: "N/A", params)
        return true
    }

    override fun routeTimedEventStart(event: String?, params: TreeMap<String, String>?) = false

    override fun routeTimedEventEnd(event: String?, params: TreeMap<String, String>?) = false

    open fun onOpenScreen(screenName: String, extras: TreeMap<String, String>?) {
    }

    companion object {
        const val SCREEN_VIEW = "screen_view"
        const val SCREEN_NAME = "screen_name"
    }
}
