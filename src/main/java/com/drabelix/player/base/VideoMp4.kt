/*
 * Describes the video/mp4 type: a default MimeType with no codecs and a check on type and subtype.
 */
package com.drabelix.player.base

object VideoMp4 {
    val name: String = "mp4"
    val mimeType: MimeType = makeMimeType()

    fun matches(mimeType: MimeType?): Boolean = mimeType != null && mimeType.type == "video" && mimeType.subtype == name

    /**
     * Codecs are joined with ", ", so ["a","b"] gives "a, b"; an empty list gives a null codecs
     * value.
     */
    fun makeMimeType(codecs: Iterable<String> = emptyList()): MimeType =
        MimeType("video","mp4", "codecs" to codecs.joinToString(", ").ifEmpty { null })
}
