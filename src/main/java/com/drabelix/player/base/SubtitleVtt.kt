/*
 * Registers the VTT text codec on a manifest builder and recognises text/vtt types, and a null
 * type never matches.
 */
package com.drabelix.player.base

object SubtitleVtt {
    val name: String = "vtt"

    fun register(target: SupportedManifest.Builder) {
        target.text.add(Codec.TEXT_VTT)
    }

    val mimeType: MimeType = MimeType("text", "vtt")

    fun matches(mimeType: MimeType?): Boolean = mimeType?.type == "text" && mimeType.subtype == "vtt"
}
