/*
 * Matches and registers the dash manifest type by its MIME type, application/dash+xml, compared
 * exactly.
 */
package com.drabelix.player.base

object ManifestDash {
    val name: String = "dash"
    val mimeType: MimeType = MimeType("application", "dash+xml")

    fun matches(mimeType: MimeType?): Boolean = mimeType != null && mimeType.type == "application" && mimeType.subtype == "dash+xml"

    /**
     * Registers under the name dash with its single MIME type; block configures the builder and
     * does nothing by default.
     */
    fun register(target: SupportedFormats.Builder, block: SupportedManifest.Builder.() -> Unit = {}): SupportedManifest.Builder =
        target.registerManifest(name, listOf(mimeType), block)
}
