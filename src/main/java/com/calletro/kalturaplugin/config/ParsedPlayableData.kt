/*
 * Mutable holder of parsed playable fields, all null by default except isLive, which is false.
 */
package com.calletro.kalturaplugin.config

data class ParsedPlayableData(
    var entryId: String? = null,
    var sources: List<Source>? = null,
    var isLive: Boolean = false,
    var adUrl: String? = null,
    var adsResponse: String? = null,
    var formats: List<String>? = null,
    var startPosition: Long? = null
)
