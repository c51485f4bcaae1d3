/*
 * Checks codec and MIME type lookup, level-filtered delivery in the player log hub, and the codes
 * that player errors carry.
 */
package com.drabelix.player.base

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CodecsAndLogTest {
    @Test
    fun codecsAndMimeTypesAreIdentified() {
        // Codecs parameters are matched by prefix: avc1.64001f gives H.264, while an unknown value
        // such as xyz gives null.
        assertEquals(Codec.VIDEO_H264, Codec.fromCodecsParameter("avc1.64001f"))
        assertEquals(Codec.AUDIO_EAC3, Codec.fromCodecsParameter("ec-3"))
        // With a codecs parameter listing hvc1 and mp4a, fromMimeType returns the video codec
        // H.265.
        assertEquals(Codec.VIDEO_H265, Codec.fromMimeType(MimeType.parse("video/mp4; codecs=\"hvc1.1.6.L93, mp4a.40.2\"")!!))
        assertEquals(Codec.TEXT_VTT, Codec.fromName("vtt"))
        assertNull(Codec.fromCodecsParameter("xyz"))
        assertEquals(ManifestDash.mimeType, MimeTypes.fromString("dash"))
        assertTrue(ManifestHls.matches(MimeTypes.fromString("application/vnd.apple.mpegurl")))
        // Parameter values are written back quoted, and a type without a subtype does not parse.
        assertEquals("text/plain; charset=\"utf-8\"", MimeType.parse("text/plain; charset=utf-8").toString())
        assertNull(MimeType.parse("text"))
    }

    @Test
    fun logHubDeliversByLevel() {
        val warnings = mutableListOf<String>()
        val all = mutableListOf<LogLevel>()
        val warningListener = LogListener { warnings += it.message }
        val debugListener = LogListener { all += it.level }
        // The WARNING listener gets w and e but not d, while the DEBUG listener sees all three in
        // order.
        PlayerLog.addListener(LogLevel.WARNING, warningListener)
        PlayerLog.addListener(LogLevel.DEBUG, debugListener)
        try {
            val log = LogSource("test", "1")
            log.d("d")
            log.w("w")
            LogHelper.error(log, "e")
        } finally {
            // Removal sits in finally so the listeners never outlive the test; once both are gone,
            // ERROR reports as not enabled.
            PlayerLog.removeListener(LogLevel.WARNING, warningListener)
            PlayerLog.removeListener(LogLevel.DEBUG, debugListener)
        }
        assertEquals(listOf("w", "e"), warnings)
        assertEquals(listOf(LogLevel.DEBUG, LogLevel.WARNING, LogLevel.ERROR), all)
        assertTrue(!PlayerLog.isEnabled(LogLevel.ERROR))
    }

    @Test
    fun errorsCarryTheirCodes() {
        // CODE_NETWORK_ERROR yields D00 with the generic message, and a builder that sets nothing
        // yields F00.
        val error = PlayerException { code = PlayerException.CODE_NETWORK_ERROR; engine = "exoplayer" }
        assertEquals("D00", error.code)
        assertEquals("Playback failed", error.message)
        assertEquals("F00", PlayerException {}.code)
    }
}
