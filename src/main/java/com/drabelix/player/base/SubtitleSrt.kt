/*
 * Registers the SRT text codec on a manifest builder and recognises text/srt types, and a null
 * type never matches.
 */
package com.drabelix.player.base

object SubtitleSrt {
    val name: String = "srt"

    fun register(target: SupportedManifest.Builder) {
        target.text.add(Codec.TEXT_SRT)
    }

    val mimeType: MimeType = MimeType("text", "srt")

    fun matches(mimeType: MimeType?): Boolean = mimeType?.type == "text" && mimeType.subtype == "srt"
}
