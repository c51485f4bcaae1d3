/*
 * Checks seek-bar thumbnails from DASH image sets and from WebVTT thumbnail tracks. It also checks
 * the formats the factory reports from the decoders present, and two decoder choices.
 * getThumbnails is called inside runBlocking; it takes positions and gives one entry or null per
 * position. Only fake H.264 and AAC decoders are installed, so VP9 has no decoder. The codec
 * selector test runs on SDK 35, wraps a fixed base list and changes the device manufacturer
 * between calls.
 */
package com.drabelix.player.exoplayer

import com.drabelix.player.base.Codec
import com.drabelix.player.base.ManifestDash
import com.drabelix.player.base.ManifestHls
import com.drabelix.player.base.Source
import com.drabelix.player.base.SourceTextTrack
import com.drabelix.player.base.SubtitleVtt
import com.drabelix.player.base.TrackKind
import com.drabelix.player.base.isSupported
import com.drabelix.testing.PlayerTestBase
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class ThumbnailsAndDeviceTest : PlayerTestBase() {
    @Test
    fun dashImageSetsGiveSeekBarThumbnails() = runBlocking {
        val player = newPlayer().loadAndWait(Source { url = URI(server.url("/media/dash/thumbs.mpd")); mimeType = ManifestDash.mimeType })
        // Positions 500, 5900 and 7000, where 7000 lies beyond the last tile.
        val (first, last, past) = player.getThumbnails(doubleArrayOf(500.0, 5900.0, 7000.0))!!
        // The tile at 500 is expected from the first sprite at x 64, y 0, covering 400 to 800.
        assertEquals(listOf(server.url("/media/dash/sprite-0.jpg"), 64, 0, 400.0, 800.0), listOf(first!!.url.toString(), first.x, first.y, first.start, first.end))
        assertEquals(server.url("/media/dash/sprite-2.jpg"), last!!.url.toString())
        // A position past the last tile maps to that same last tile rather than to null or a
        // further tile.
        assertEquals("the last tile, not one past the end", last, past)
    }

    @Test
    fun webVttTracksGiveSeekBarThumbnails() = runBlocking {
        val player = newPlayer().loadAndWait(Source {
            url = URI(server.url("/media/dash/manifest.mpd")); mimeType = ManifestDash.mimeType
            textTracks.add(SourceTextTrack { kind = TrackKind.THUMBNAILS; url = URI(server.url("/media/thumbs.vtt")); mimeType = SubtitleVtt.mimeType })
        })
        val (first, second) = player.getThumbnails(doubleArrayOf(1000.0, 4000.0))!!
        // The first cue gives a 32 by 18 tile at the sprite's top-left corner, starting at 0.
        assertEquals(listOf(server.url("/media/sprite.jpg"), 0, 0, 32, 18, 0.0), listOf(first!!.url.toString(), first.x, first.y, first.width, first.height, first.start))
        // The tile at 4000 is expected at x 32, one tile width to the right of the first.
        assertEquals(32, second!!.x)
    }

    @Test
    fun capabilitiesFollowTheDecoders() {
        // The fake decoders are registered before the formats are queried, so the reported support
        // follows them.
        FakeDecoders()
        val formats = factory.getSupportedFormats(activity)
        assertTrue(formats.isSupported { type = ManifestDash.mimeType; video = Codec.VIDEO_H264; audio = Codec.AUDIO_AAC })
        // No VP9 decoder is installed, so DASH with VP9 video is reported as unsupported.
        assertFalse(formats.isSupported { type = ManifestDash.mimeType; video = Codec.VIDEO_VP9 })
        assertTrue(formats.isSupported { type = ManifestHls.mimeType; text = SubtitleVtt.mimeType })
    }

    @Test
    fun vp9HlsVariantsAreDropped() {
        val player = newPlayer().loadAndWait(Source { url = URI(server.url("/media/hls/master.m3u8")); mimeType = ManifestHls.mimeType })
        assertNull(player.error)
        // The VP9 variant's playlist is never requested, and only one video track remains, so the
        // variant is dropped before it is loaded.
        assertFalse(server.paths().any { it.endsWith("vp9.m3u8") })
        assertEquals(1, player.videoTracks.size)
    }

    @Test
    @Config(sdk = [35])
    fun qualcommAvcDecoderIsSkippedOnAffectedDevices() {
        // Both decoders claim video/avc and differ only in name, one of them using the selector's
        // own QCOM constant.
        val qcom = MediaCodecInfo.newInstance(DefaultMediaCodecSelector.CODEC_QCOM_AVC, "video/avc", "video/avc", null, false, true, false, false, false)
        val other = MediaCodecInfo.newInstance("c2.other.avc.decoder", "video/avc", "video/avc", null, false, true, false, false, false)
        // The base selector always returns both decoders, so any removal comes from
        // DefaultMediaCodecSelector.
        val base = MediaCodecSelector { _, _, _ -> listOf(qcom, other) }
        ShadowBuild.setManufacturer("Xiaomi")
        // With this manufacturer the QCOM decoder is filtered out, leaving the other.
        assertEquals(listOf(other), DefaultMediaCodecSelector(base).getDecoderInfos("video/avc", false, false))
        ShadowBuild.setManufacturer("Google")
        // With another manufacturer the list passes through unchanged, in its original order.
        assertEquals(listOf(qcom, other), DefaultMediaCodecSelector(base).getDecoderInfos("video/avc", false, false))
    }

    /**
     * Delegates to the shared FakeDecoders object, whose name this private function shadows inside
     * the class.
     */
    private fun FakeDecoders() = com.drabelix.testing.FakeDecoders.install()
}
