/*
 * Holds an analytics event's name and its optional string parameters.
 */
package com.calletro.analytics.mapper

data class AnalyticsEvent(var name: String, val params: Map<String, String>?)
