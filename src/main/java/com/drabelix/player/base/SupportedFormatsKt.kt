/*
 * Adds lambda entry points for building SupportedFormats from a Builder block and for running
 * isSupported from a SupportedFormatCheck block or a JSON object.
 */
@file:JvmName("SupportedFormatsKt")

package com.drabelix.player.base

import org.json.JSONObject

fun SupportedFormats(block: SupportedFormats.Builder.() -> Unit) = SupportedFormats.Builder().also { it.block() }.build()

fun SupportedFormats.isSupported(block: SupportedFormatCheck.() -> Unit): Boolean {
    val format = SupportedFormatCheck()
    format.block()
    return isSupported(format)
}

/**
 * String fields are read with a null default and offline with false; a null type from
 * MimeTypes.fromString selects the native manifest.
 */
fun SupportedFormats.isSupported(format: JSONObject): Boolean {
    val item = SupportedFormatCheck()
    item.type = MimeTypes.fromString(format.getString("type", null))
    item.video = Codec.fromName(format.getString("video", null))
    item.audio = Codec.fromName(format.getString("audio", null))
    item.text = MimeTypes.fromString(format.getString("text", null))
    item.drm = format.getString("drm", null)
    item.provider = format.getString("provider", null)
    item.offline = format.getBoolean("offline", false)

    return isSupported(item)
}
