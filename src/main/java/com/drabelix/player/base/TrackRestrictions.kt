/*
 * Immutable set of limits for choosing tracks: ranges for bitrate, width, height, frame rate and
 * channels, preferred audio and text languages, captions, abrStrategy, and whether to download all
 * tracks. A Builder holds mutable defaults, build copies them through the protected constructor,
 * and buildUpon reverses this with applyFrom. DEFAULT is what building with no changes gives.
 */
package com.drabelix.player.base

/**
 * The constructor is protected, so instances come from Builder.build, DEFAULT or a subclass.
 */
open class TrackRestrictions protected constructor(builder: Builder) {

    val minBitrate: Int
    val maxBitrate: Int
    val minWidth: Int
    val maxWidth: Int
    val minHeight: Int
    val maxHeight: Int
    val minFrameRate: Int
    val maxFrameRate: Int
    val minChannels: Int
    val maxChannels: Int
    val audioLanguage: String?
    val textLanguage: String?
    val enableCaptions: Boolean
    val abrStrategy: AbrStrategy
    val downloadAllTracks: Boolean

    init {
        minBitrate = builder.minBitrate
        maxBitrate = builder.maxBitrate
        minWidth = builder.minWidth
        maxWidth = builder.maxWidth
        minHeight = builder.minHeight
        maxHeight = builder.maxHeight
        minFrameRate = builder.minFrameRate
        maxFrameRate = builder.maxFrameRate
        minChannels = builder.minChannels
        maxChannels = builder.maxChannels
        audioLanguage = builder.audioLanguage
        textLanguage = builder.textLanguage
        enableCaptions = builder.enableCaptions
        abrStrategy = builder.abrStrategy
        downloadAllTracks = builder.downloadAllTracks
    }

    override fun equals(other: Any?) = other is TrackRestrictions &&
            minBitrate == other.minBitrate && maxBitrate == other.maxBitrate &&
            minWidth == other.minWidth && maxWidth == other.maxWidth &&
            minHeight == other.minHeight && maxHeight == other.maxHeight &&
            minFrameRate == other.minFrameRate && maxFrameRate == other.maxFrameRate &&
            minChannels == other.minChannels && maxChannels == other.maxChannels &&
            audioLanguage == other.audioLanguage && textLanguage == other.textLanguage &&
            enableCaptions == other.enableCaptions && abrStrategy == other.abrStrategy &&
            downloadAllTracks == other.downloadAllTracks
    /**
     * Only maxHeight, abrStrategy and textLanguage feed the hash; equals compares all three, so
     * equal restrictions hash alike. An Int sum may wrap, which a hash tolerates.
     */
    override fun hashCode() = maxHeight + abrStrategy.hashCode() + (textLanguage?.hashCode() ?: 0)

    open fun buildUpon() = Builder().apply { applyFrom(this@TrackRestrictions) }
    open class Builder {

        /**
         * Each min defaults to 0 and each max to Int.MAX_VALUE, so an untouched range admits any
         * value. Bounds are stored as given, with no check that min stays at or below max.
         */
        var minBitrate = 0
        var maxBitrate = Int.MAX_VALUE
        var minWidth = 0
        var maxWidth = Int.MAX_VALUE
        var minHeight = 0
        var maxHeight = Int.MAX_VALUE
        var minFrameRate = 0
        var maxFrameRate = Int.MAX_VALUE
        var minChannels = 0
        var maxChannels = Int.MAX_VALUE
        var audioLanguage: String? = null
        var textLanguage: String? = null
        var enableCaptions = false
        var abrStrategy = AbrStrategy.BANDWIDTH
        var downloadAllTracks = false

        /**
         * This copies every field, so a new field must also go into init and equals to keep
         * buildUpon copies equal to their source.
         */
        open fun applyFrom(source: TrackRestrictions) {
            minBitrate = source.minBitrate
            maxBitrate = source.maxBitrate
            minWidth = source.minWidth
            maxWidth = source.maxWidth
            minHeight = source.minHeight
            maxHeight = source.maxHeight
            minFrameRate = source.minFrameRate
            maxFrameRate = source.maxFrameRate
            minChannels = source.minChannels
            maxChannels = source.maxChannels
            audioLanguage = source.audioLanguage
            textLanguage = source.textLanguage
            enableCaptions = source.enableCaptions
            abrStrategy = source.abrStrategy
            downloadAllTracks = source.downloadAllTracks
        }

        open fun build() = TrackRestrictions(this)

    }

    companion object {
        /**
         * DEFAULT is built once with all builder defaults. Since equals compares field by field,
         * restrictions built with no changes equal DEFAULT.
         */
        val DEFAULT: TrackRestrictions = Builder().build()
    }
}
