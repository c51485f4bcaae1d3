/*
 * Builds and recognizes audio/mp4 MIME types. Codecs are joined with ", " into a codecs parameter,
 * which is null when the list is empty.
 */
package com.drabelix.player.base

object AudioMp4 {
    val mimeType: MimeType = makeMimeType()

    fun makeMimeType(codecs: Iterable<String> = emptyList()): MimeType {
        return MimeType("audio", "mp4", "codecs" to codecs.joinToString(", ").ifEmpty { null })
    }

    fun matches(mimeType: MimeType?): Boolean {
        return mimeType != null && mimeType.type == "audio" && mimeType.subtype == "mp4"
    }
}
