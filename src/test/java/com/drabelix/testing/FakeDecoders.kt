/*
 * Builds codec descriptions with Robolectric's MediaCodecInfoBuilder and registers each one twice.
 * One copy goes in the codec list that players query to pick a decoder, and the other is a shadow
 * decoder of the same name that copies input buffers to output. install is called from both
 * newPlayer and startAppSdkForPlayback.
 */
package com.drabelix.testing

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Registers pass-through H.264 and AAC decoders with Robolectric's media codec shadows, so the
 * player sees its tracks as playable.
 */
object FakeDecoders {
    fun install() {
        // Declared with High profile and level 6.2, so streams up to that profile and level count
        // as decodable.
        add("video/avc", "test.avc.decoder", CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel62)
        // The AAC-LC object type goes in the profile field, with level 0.
        add("audio/mp4a-latm", "test.aac.decoder", CodecProfileLevel.AACObjectLC, 0)
    }

    private fun add(mime: String, name: String, profile: Int, level: Int) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(CodecProfileLevel().apply { this.profile = profile; this.level = level }))
            .apply { if (mime.startsWith("video")) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) }
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build())
        // Input and output buffers are 64 000 bytes, and each input buffer is copied unchanged to
        // the output.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64_000, 64_000) { input, output -> output.put(input) })
    }
}
