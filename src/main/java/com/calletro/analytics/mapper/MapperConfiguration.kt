package com.calletro.analytics.mapper

/**
 * Data class which is used as configuration for mappers.
 * @see Mapper class for examples of usage and more information
 */
data class MapperConfiguration(
    var rules: MutableList<EventRule> = mutableListOf(),
    var strategy: Strategy = Strategy.allowUnlisted
)
