/*
 * Mutable result of parsing one entry: id, sources, live flag, ad data and resume position.
 */
package com.calletro.kalturaplugin.kaltura.config

data class ParsedPlayableData(
    var entryId: String? = null,
    var sources: List<Source>? = null,
    var isLive: Boolean = false,
    var adUrl: String? = null,
    var adsResponse: String? = null,
    var formats: List<String>? = null,
    var startPosition: Long? = null
)
