/*
 * Registers the TTML text codec on a manifest builder and recognises application/ttml+xml types,
 * and a null type never matches.
 */
package com.drabelix.player.base

object SubtitleTtml {
    val name: String = "ttml"

    fun register(target: SupportedManifest.Builder) {
        target.text.add(Codec.TEXT_TTML)
    }

    val mimeType: MimeType = MimeType("application", "ttml+xml")

    fun matches(mimeType: MimeType?): Boolean = mimeType?.type == "application" && mimeType.subtype == "ttml+xml"
}
