package com.drabelix.player.base

import android.annotation.SuppressLint

/**
 * A media codec is a device or software that is capable of encoding or decoding digital data.
 * It is something that can convert between the compressed and uncompressed formats.
 * Codec is a portmanteau of "compressor-decompressor".
 *
 * @property name The name of the codec, see constants such as [NAME_VIDEO_H264].
 */
@SuppressLint("InlinedApi")
public class Codec(public val name: String, mimeType: MimeType) {

    /**
     * The MIME type this codec represents. Further info can be obtained from
     * such things as [MimeType.extras].
     */
    public val mimeType: MimeType = mimeType

    /**
     * Equality uses only the name, so two codecs with the same name but different MIME types
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is Codec && name == other.name
    }

    /**
     * Must stay consistent with equals, which looks only at the name.
     */
    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return name
    }

    /**
     * Order matters here: the codec values must be initialised before the lists and indexes below
     * that read them.
     */
    public companion object {

        public const val NAME_AUDIO_AAC: String = "aac"

        public const val NAME_AUDIO_AC3: String = "ac3"

        public const val NAME_AUDIO_EAC3: String = "eac3"

        public const val NAME_AUDIO_MP3: String = "mp3"

        public const val NAME_AUDIO_OPUS: String = "opus"

        public const val NAME_AUDIO_RAW: String = "raw"

        public const val NAME_AUDIO_VORBIS: String = "vorbis"

        public const val NAME_TEXT_CEA608: String = "cea608"

        public const val NAME_TEXT_SRT: String = "srt"

        public const val NAME_TEXT_TTML: String = "ttml"

        public const val NAME_TEXT_VTT: String = "vtt"

        public const val NAME_VIDEO_AV1: String = "av1"

        /**
         * The name for H.263 is "3gpp", not "h263", so lookups by name must use this string.
         */
        public const val NAME_VIDEO_H263: String = "3gpp"

        public const val NAME_VIDEO_H264: String = "h264"

        public const val NAME_VIDEO_H265: String = "h265"

        public const val NAME_VIDEO_MPEG2: String = "mpeg2"

        public const val NAME_VIDEO_MPEG4: String = "mpeg4"

        public const val NAME_VIDEO_VP8: String = "vp8"

        public const val NAME_VIDEO_VP9: String = "vp9"

        public val VIDEO_VP8: Codec = makeCodec(NAME_VIDEO_VP8, "video/x-vnd.on2.vp8")

        public val VIDEO_VP9: Codec = makeCodec(NAME_VIDEO_VP9, "video/x-vnd.on2.vp9")

        public val VIDEO_AV1: Codec = makeCodec(NAME_VIDEO_AV1, "video/av01")

        public val VIDEO_H263: Codec = makeCodec(NAME_VIDEO_H263, "video/3gpp")

        public val VIDEO_H264: Codec = makeCodec(NAME_VIDEO_H264, "video/avc")

        public val VIDEO_H265: Codec = makeCodec(NAME_VIDEO_H265, "video/hevc")

        public val VIDEO_MPEG2: Codec = makeCodec(NAME_VIDEO_MPEG2, "video/mpeg2")

        public val VIDEO_MPEG4: Codec = makeCodec(NAME_VIDEO_MPEG4, "video/mp4v-es")

        public val AUDIO_MP3: Codec = makeCodec(NAME_AUDIO_MP3, "audio/mpeg")

        public val AUDIO_AAC: Codec = makeCodec(NAME_AUDIO_AAC, "audio/mp4a-latm")

        public val AUDIO_VORBIS: Codec = makeCodec(NAME_AUDIO_VORBIS, "audio/vorbis")

        public val AUDIO_OPUS: Codec = makeCodec(NAME_AUDIO_OPUS, "audio/opus")

        public val AUDIO_RAW: Codec = makeCodec(NAME_AUDIO_RAW, "audio/raw")

        public val AUDIO_AC3: Codec = makeCodec(NAME_AUDIO_AC3, "audio/ac3")

        public val AUDIO_EAC3: Codec = makeCodec(NAME_AUDIO_EAC3, "audio/eac3")

        /**
         * The SRT and TTML codecs take their MIME type from the subtitle objects instead of
         * parsing a string.
         */
        public val TEXT_SRT: Codec = Codec(NAME_TEXT_SRT, SubtitleSrt.mimeType)

        public val TEXT_TTML: Codec = Codec(NAME_TEXT_TTML, SubtitleTtml.mimeType)

        public val TEXT_VTT: Codec = makeCodec(NAME_TEXT_VTT, "text/vtt")

        public val TEXT_CEA608: Codec = makeCodec(NAME_TEXT_CEA608, "text/cea-608")

        /**
         * A list of all known video codec.
         */
        public val allVideoCodecs: List<Codec> = listOf(
            VIDEO_VP8, VIDEO_VP9, VIDEO_AV1, VIDEO_H264,
            VIDEO_H265, VIDEO_MPEG4, VIDEO_H263, VIDEO_MPEG2
        )

        /**
         * A list of all known audio codec.
         */
        public val allAudioCodecs: List<Codec> = listOf(
            AUDIO_MP3, AUDIO_AAC, AUDIO_VORBIS, AUDIO_OPUS,
            AUDIO_RAW, AUDIO_AC3, AUDIO_EAC3
        )

        /**
         * A list of all known text codec.
         */
        public val allTextCodecs: List<Codec> = listOf(
            TEXT_VTT, TEXT_TTML, TEXT_CEA608, TEXT_SRT
        )

        /**
         * Every codec from the three lists above; this feeds both indexes below.
         */
        public val allCodecs: List<Codec> = allVideoCodecs + allAudioCodecs + allTextCodecs

        /**
         * toMap keeps the last pair for a duplicate key, so a later codec sharing a MIME type
         * would shadow an earlier one.
         */
        private val indexByMime: Map<MimeType, Codec> = allCodecs.map { Pair(it.mimeType, it) }.toMap()

        private val indexByName: Map<String, Codec> = allCodecs.map { Pair(it.name, it) }.toMap()

        /**
         * Fails at class initialisation if the string does not parse, so every literal here must
         * be a valid MIME type.
         */
        private fun makeCodec(name: String, mimeType: String): Codec {
            return Codec(name, MimeType.parse(mimeType) ?: error("Could not parse MIME type $mimeType"))
        }

        /**
         * Gets a [Codec] from codecs parameter as found in media such as MP4, .TS and similar.
         * A codecs parameter is usually found in DASH and HLS manifests, as well as in QuickTime
         * media players, such as MP4 and MOV.
         *
         * @param codec  The type of codec in MP4 format.
         * @return The [Codec], or null if none remotely matches the MP4 codecs parameter.
         */
        public fun fromCodecsParameter(codec: String?): Codec? {
            // Prefixes are matched in order and the first hit wins, e.g. "avc1.64001f" gives
            // VIDEO_H264 and "mp4a.40.2" gives AUDIO_AAC.
            return when {
                codec.isNullOrEmpty() -> null
                codec.startsWith("avc1") -> VIDEO_H264
                codec.startsWith("avc3") -> VIDEO_H264
                codec.startsWith("hev1") -> VIDEO_H265
                codec.startsWith("hvc1") -> VIDEO_H265
                // Both "vp9" and the "vp09" sample-entry form map to VP9, and likewise for VP8
                // below.
                codec.startsWith("vp9") -> VIDEO_VP9
                codec.startsWith("vp09") -> VIDEO_VP9
                codec.startsWith("vp8") -> VIDEO_VP8
                codec.startsWith("vp08") -> VIDEO_VP8
                codec.startsWith("av01") -> VIDEO_AV1
                codec.startsWith("mp4a") -> AUDIO_AAC
                codec.startsWith("ac-3") -> AUDIO_AC3
                codec.startsWith("dac3") -> AUDIO_AC3
                codec.startsWith("ec-3") -> AUDIO_EAC3
                codec.startsWith("dec3") -> AUDIO_EAC3
                codec.startsWith("opus") -> AUDIO_OPUS
                codec.startsWith("vorbis") -> AUDIO_VORBIS
                codec.startsWith("stpp") -> TEXT_TTML
                codec.startsWith("wvtt") -> TEXT_VTT
                // The caption forms are matched anywhere in the string, and "cea708" is also
                // mapped to CEA608.
                codec.contains("cea708") -> TEXT_CEA608
                codec.contains("eia608") -> TEXT_CEA608
                codec.contains("cea608") -> TEXT_CEA608
                else -> null
            }
        }

        /**
         * Gets a [Codec] for given [MimeType].
         *
         * Note: a [Codec] cannot store any additional parameters. You might want to inspect the
         * [MimeType.extras] for additional parameters, so that an appropriate [Renderer] can be found.
         *
         * @param mimeType The MIME type to get a [Codec] for.
         * @return The corresponding [Codec], or null if none seems to match.
         */
        public fun fromMimeType(mimeType: MimeType): Codec? {
            // An exact MIME match wins; otherwise only the first entry of the "codecs" extra is
            // used, so "avc1.4d401e, mp4a.40.2" resolves to VIDEO_H264.
            return indexByMime[mimeType] ?: mimeType.extras["codecs"]?.split(',')?.firstOrNull()?.trim()?.let {
                fromCodecsParameter(it)
            }
        }

        /**
         * Gets a [Codec] by its [name].
         * Names correspond closely with other terms.
         * See constants such as [NAME_AUDIO_AC3].
         *
         * @param name The name of the codec.
         * @return The corresponding [Codec] or `null` if none by this name could be found.
         */
        public fun fromName(name: String?): Codec? {
            // A null name is accepted and simply finds no entry.
            return indexByName[name]
        }
    }
}
