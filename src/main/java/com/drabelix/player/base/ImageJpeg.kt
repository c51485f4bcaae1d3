/*
 * Describes JPEG, and matches accepts only a non-null MimeType whose type and subtype are exactly
 * image and jpeg.
 */
package com.drabelix.player.base

public object ImageJpeg {
    public val mimeType = MimeType("image", "jpeg")
    public val name = "jpeg"

    public fun matches(mimeType: MimeType?): Boolean {
        return mimeType != null && mimeType.type == "image" && mimeType.subtype == "jpeg"
    }
}
