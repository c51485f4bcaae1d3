/*
 * Builds a Chartbeat config from a raw plugin settings map.
 */
package com.calletro.analytics.chartbeat.config

class PluginConfigParser {

	fun getConfig(pluginConfiguration: Map<*, *>?): ChartbeatPluginConfig {
		val config = ChartbeatPluginConfig()
		pluginConfiguration?.let { data ->
			config.accountId = data[KEY_ACCOUNT_ID] as? String
			config.siteId = data[KEY_SITE_ID] as? String
		}

		return config
	}

	companion object {
		private const val KEY_ACCOUNT_ID: String = "account_id"
		private const val KEY_SITE_ID: String = "site_id"
	}
}
