/*
 * Holds one playable source: id, MIME type, URL and DRM entries.
 */
package com.calletro.kalturaplugin.config

/**
 * The internal constructor limits creation to this module; id is the only required argument.
 */
data class Source internal constructor(
    var id: String?,
    var mimetype: String? = null,
    var url: String? = null,
    var drm: List<Map<String, String>>? = null
)
