/*
 * Models a video track as a Track whose size, frame rate, bitrate and codec are copied from a
 * Builder once, at construction. buildUpon returns a new Builder filled from this track, so a
 * changed copy is made by editing that Builder and calling build.
 */
package com.drabelix.player.base

open class VideoTrack protected constructor(builder: Builder): Track(builder) {
    val width: Int = builder.width
    val height: Int = builder.height
    val frameRate: Int = builder.frameRate
    val bitrate: Int = builder.bitrate
    val codec: String? = builder.codec

    override fun buildUpon(): Builder {
        return Builder().apply { applyFrom(this@VideoTrack) }
    }

    /**
     * Video fields are compared first, then Track.equals checks the inherited ones.
     */
    override fun equals(other: Any?): Boolean {
        return when(other){
            is VideoTrack -> (
                width == other.width &&
                height == other.height &&
                frameRate == other.frameRate &&
                bitrate == other.bitrate &&
                codec == other.codec &&
                super.equals(other)
            )
            else -> false
        }
    }

    /**
     * Only id feeds the hash.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }

    open class Builder : Track.Builder() {
        var width: Int = 0
        var height: Int = 0
        var frameRate: Int = 0
        var bitrate: Int = 0
        var codec: String? = null

        /**
         * A new Builder starts with kind set to MAIN and every numeric field set to zero.
         */
        init {
            kind = TrackKind.MAIN
        }

        /**
         * A VideoTrack source goes to the overload that also copies the video fields, while any
         * other Track copies only the base fields.
         */
        override fun applyFrom(source: Track) = when(source) {
            is VideoTrack -> applyFrom(source)
            else -> super.applyFrom(source)
        }

        open fun applyFrom(source: VideoTrack) {
            // The base fields are copied before the video ones.
            super.applyFrom(source)
            width = source.width
            height = source.height
            frameRate = source.frameRate
            bitrate = source.bitrate
            codec = source.codec
        }

        override fun build(): VideoTrack {
            return VideoTrack(this)
        }
    }
}
