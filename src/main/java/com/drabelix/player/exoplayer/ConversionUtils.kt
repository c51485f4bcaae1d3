/*
 * Small helpers that convert between java.net.URI and Android Uri by a string round trip, and that
 * guess a thumbnail image's MIME type.
 */
package com.drabelix.player.exoplayer

import android.net.Uri
import com.drabelix.player.base.ImageJpeg
import com.drabelix.player.base.ImagePng
import com.drabelix.player.base.MimeType
import java.net.URI

fun URI.toUri() : Uri {
    return Uri.parse(this.toString())
}

fun Uri.toURI() : URI {
    return URI(this.toString())
}

fun Int.hasFlag(flag : Int) : Boolean {
    return this and flag != 0
}

/**
 * Compares the leading bytes with the expected values after truncating each value to a Byte, so
 * 0xff matches the byte -1. Data shorter than the expected list yields false.
 */
fun compareBytes(bytes : ByteArray, vararg expected : Int) : Boolean {
    if (bytes.size < expected.size) {
        return false
    }
    return expected.mapIndexed { index, i -> i.toByte() == bytes[index] }.all { it }
}

/**
 * Returns null when there is no URI path, even if the data holds an image. The extension is
 * checked first, case-sensitively, and the leading bytes only after that.
 */
fun detectThumbnailMimeType(imageSource : URI?, imageData : ByteArray) : MimeType? {
    val path = imageSource?.path ?: return null

    if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
        return ImageJpeg.mimeType
    }

    if (path.endsWith(".png")) {
        return ImagePng.mimeType
    }

    if (compareBytes(imageData, 0xff, 0xd8)) {
        return ImageJpeg.mimeType
    }

    if (compareBytes(imageData, 0x89, 0x50, 0x4e, 0x47)) {
        return ImagePng.mimeType
    }

    return null
}
