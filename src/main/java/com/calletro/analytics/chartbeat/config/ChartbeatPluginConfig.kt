/*
 * Holds the Chartbeat account and site ids; either may be null.
 */
package com.calletro.analytics.chartbeat.config

data class ChartbeatPluginConfig(var accountId: String? = null, var siteId: String? = null)
