/*
 * matches compares type and subtype exactly, so letter case must match, and a null MIME type never
 * matches.
 */
package com.drabelix.player.base

public object ImagePng {
    public val mimeType = MimeType("image", "png")
    public val name = "png"

    public fun matches(mimeType: MimeType?): Boolean = mimeType != null && mimeType.type == "image" && mimeType.subtype == "png"
}
