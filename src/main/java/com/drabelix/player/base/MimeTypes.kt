/*
 * Resolves a string to a MimeType. Text with a slash goes to MimeType.parse; otherwise it is
 * matched against the names of a fixed set of known formats, and the matching format's mimeType is
 * returned.
 */
package com.drabelix.player.base

object MimeTypes {
    fun fromString(input: String?): MimeType? {
        if (input.isNullOrEmpty()) {
            return null
        }
        // When the text has a slash, a parse failure returns null without the names being tried.
        if (input.contains('/')) {
            return MimeType.parse(input)
        }
        // Names are compared exactly and case-sensitively, the first match wins, and input that
        // matches none returns null.
        if (input == ManifestDash.name) {
            return ManifestDash.mimeType
        }
        if (input == ManifestHls.name) {
            return ManifestHls.mimeType
        }
        if (input == ManifestSmoothStreaming.name) {
            return ManifestSmoothStreaming.mimeType
        }
        if (input == VideoMp4.name) {
            return VideoMp4.mimeType
        }
        if (input == VideoWebM.name) {
            return VideoWebM.mimeType
        }
        if (input == SubtitleVtt.name) {
            return SubtitleVtt.mimeType
        }
        if (input == SubtitleSrt.name) {
            return SubtitleSrt.mimeType
        }
        if (input == SubtitleTtml.name) {
            return SubtitleTtml.mimeType
        }
        if (input == ImageJpeg.name) {
            return ImageJpeg.mimeType
        }
        if (input == ImagePng.name) {
            return ImagePng.mimeType
        }
        return null
    }
}
