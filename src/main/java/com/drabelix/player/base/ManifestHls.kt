/*
 * Recognises and registers the hls manifest type under two MIME subtypes.
 */
package com.drabelix.player.base

object ManifestHls {
    val name: String = "hls"
    val mimeType: MimeType = MimeType("application", "x-mpegURL")

    /**
     * Both the common and the Apple subtype match, in any letter case.
     */
    fun matches(mimeType: MimeType?): Boolean = mimeType != null && mimeType.type == "application" &&
        (mimeType.subtype.equals("x-mpegURL", true) || mimeType.subtype.equals("vnd.apple.mpegurl", true))

    /**
     * Both subtypes are registered, but only the subtype check ignores case. The type must be
     * exactly application, so APPLICATION/x-mpegurl does not match.
     */
    fun register(target: SupportedFormats.Builder, block: SupportedManifest.Builder.() -> Unit = {}): SupportedManifest.Builder =
        target.registerManifest(name, listOf(mimeType, MimeType("application", "vnd.apple.mpegurl")), block)
}
