/*
 * Describes one format query for SupportedFormats.isSupported; a null codec, text or drm field
 * skips that check.
 */
package com.drabelix.player.base

class SupportedFormatCheck internal constructor() {
    var type: MimeType? = null
    var video: Codec? = null
    var audio: Codec? = null
    var text: MimeType? = null
    var drm: String? = null
    var provider: String? = null
    var offline = false
}
