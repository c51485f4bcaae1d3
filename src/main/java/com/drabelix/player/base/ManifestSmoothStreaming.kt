/*
 * Recognises the smoothstreaming manifest by an exact, case-sensitive match on
 * application/vnd.ms-sstr+xml.
 */
package com.drabelix.player.base

object ManifestSmoothStreaming {
    val name: String = "smoothstreaming"
    val mimeType: MimeType = MimeType("application", "vnd.ms-sstr+xml")

    fun matches(mimeType: MimeType?): Boolean = mimeType != null && mimeType.type == "application" && mimeType.subtype == "vnd.ms-sstr+xml"

    /**
     * Registers under the name smoothstreaming with that single MIME type; block makes no changes
     * by default.
     */
    fun register(target: SupportedFormats.Builder, block: SupportedManifest.Builder.() -> Unit = {}): SupportedManifest.Builder =
        target.registerManifest(name, listOf(mimeType), block)
}
