/*
 * Wraps another codec selector and drops decoders whose names are in a blacklist. By default, on
 * API 30 and later, Xiaomi, Sony and Motorola devices leave out the Qualcomm AVC decoder. If
 * filtering would leave no decoder, the unfiltered list is returned, unless strictBlacklist is
 * set.
 */
package com.drabelix.player.exoplayer

import android.os.Build

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector

open class DefaultMediaCodecSelector(private val baseSelector: MediaCodecSelector = MediaCodecSelector.DEFAULT, private val blacklist: Collection<String> = buildDefaultBlacklist(), private val strictBlacklist: Boolean = false) : MediaCodecSelector {

    companion object {
        const val CODEC_QCOM_AVC = "OMX.qcom.video.decoder.avc"
        const val MANUFACTURER_XIAOMI = "xiaomi"
        const val MANUFACTURER_SONY = "sony"
        const val MANUFACTURER_MOTOROLA = "motorola"

        /**
         * Evaluated once per default construction. Manufacturer matching ignores case, so "Xiaomi"
         * and "XIAOMI" both match. Any other device or API level gives an empty set, which
         * disables filtering.
         */
        fun buildDefaultBlacklist(): Collection<String> {
            val blacklist = HashSet<String>()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                when {
                    Build.MANUFACTURER.equals(MANUFACTURER_XIAOMI, ignoreCase = true)   -> blacklist.add(CODEC_QCOM_AVC)
                    Build.MANUFACTURER.equals(MANUFACTURER_SONY, ignoreCase = true)     -> blacklist.add(CODEC_QCOM_AVC)
                    Build.MANUFACTURER.equals(MANUFACTURER_MOTOROLA, ignoreCase = true) -> blacklist.add(CODEC_QCOM_AVC)
                }
            }

            return blacklist
        }
    }

    /**
     * Example: with the base list [OMX.qcom.video.decoder.avc, c2.other] and that name
     * blacklisted, [c2.other] is returned. If only the Qualcomm decoder is offered, the full list
     * comes back, or an empty list when strict.
     */
    override fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean): List<MediaCodecInfo> {
        return baseSelector.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder).let { decoderInfos ->
            if (blacklist.isEmpty()) {
                return@let decoderInfos
            }
            return@let decoderInfos.filter { !isBlacklisted(it) }.let { filteredDecoderInfos ->
                if (filteredDecoderInfos.isNotEmpty()) {
                    return@let filteredDecoderInfos
                } else if (strictBlacklist != true) {
                    return@let decoderInfos
                } else {
                    return@let emptyList()
                }
            }
        }
    }

    /**
     * Matching is an exact, case-sensitive name lookup. Subclasses can override it to match by
     * prefix or other codec fields.
     */
    protected open fun isBlacklisted(codec: MediaCodecInfo): Boolean {
        return blacklist.contains(codec.name)
    }
}
