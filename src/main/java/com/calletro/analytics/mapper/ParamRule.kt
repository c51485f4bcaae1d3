package com.calletro.analytics.mapper

/**
 * Data class for each actual rule for event params
 */
data class ParamRule (
    var optional: Boolean? = false,
    var source: String? = null
)
