/*
 * One playback source: id, optional MIME type, URL and DRM entries.
 */
package com.calletro.kalturaplugin.kaltura.config

data class Source(
    var id: String?,
    var mimetype: String? = null,
    var url: String? = null,
    var drm: List<Map<String, String>>? = null
)
