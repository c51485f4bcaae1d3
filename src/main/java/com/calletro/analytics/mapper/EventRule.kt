/*
 * Holds one event rule's settings; every field is optional, with ignore defaulting to false and
 * strategy to allowUnlisted.
 */
package com.calletro.analytics.mapper

data class EventRule(
	var event: String? = null,
	var ignore: Boolean? = false,
	var params: Map<String, ParamRule>? = null,
	var rename: String? = null,
	var excludeParams: Set<String>? = null,
	var regex: IPattern? = null,
	var strategy: Strategy = Strategy.allowUnlisted
)
