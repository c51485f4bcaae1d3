/*
 * The contract every analytics adapter implements, with separate routes for plain events and for
 * the start and end of timed events.
 */
package com.calletro.analytics.adapters

import java.util.TreeMap

/**
 * Takes an analytics event for one kind of tracking; returns true when the event was handled.
 */
interface IAnalyticsAdapter {
    fun routeEvent(event: String?, params: TreeMap<String, String>?): Boolean

    fun routeTimedEventStart(event: String?, params: TreeMap<String, String>?): Boolean

    fun routeTimedEventEnd(event: String?, params: TreeMap<String, String>?): Boolean
}
