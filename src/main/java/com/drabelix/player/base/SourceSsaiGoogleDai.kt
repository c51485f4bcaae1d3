package com.drabelix.player.base

/**
 * Represents a configuration of Google's Dynamic Ad insertion.
 */
open class SourceSsaiGoogleDai(builder: Builder) : SourceSsai() {

    companion object {

        /**
         * Type of SourceSsaiGoogleDai.
         */
        const val TYPE = "googledai"
    }

    /**
     * The API key associated with the stream.
     */
    val apiKey: String? = builder.apiKey

    /**
     * Compared in equals but omitted from toString.
     */
    val authToken = builder.authToken

    /**
     * When set to `true`, the content is a live stream.
     */
    val live: Boolean = builder.live

    /**
     * The asset key for live streams.
     */
    val assetKey: String? = builder.assetKey

    /**
     * The content source ID for VOD streams.
     */
    val contentSourceId: String? = builder.contentSourceId

    /**
     * The video ID for VOD streams.
     */
    val videoId: String? = builder.videoId

    /**
     * Parameters on the ad tag. These will get passed to the ad tag.
     */
    val adTagParameters: Map<String, String> = builder.adTagParameters.toMap()

    override fun buildUpon(): Builder {
        return Builder().also {
            it.applyFrom(this)
        }
    }

    override fun equals(other: Any?): Boolean {
        // Equality compares every configuration property, including live and adTagParameters.
        return other is SourceSsaiGoogleDai &&
                apiKey == other.apiKey &&
                authToken == other.authToken &&
                live == other.live &&
                adTagParameters == other.adTagParameters &&
                assetKey == other.assetKey &&
                contentSourceId == other.contentSourceId &&
                videoId == other.videoId
    }

    override fun hashCode(): Int {
        // The hash uses only videoId, which equals also compares, so equal objects always hash the
        // same; a null videoId hashes to 0.
        return videoId.hashCode()
    }

    override fun toString(): String {
        // apiKey and authToken are left out of the text form, and so is live.
        return "SourceSsaiGoogleDai(assetKey=$assetKey, contentSourceId=$contentSourceId, videoId=$videoId)"
    }

    /**
     * See [SourceSsaiGoogleDai].
     */
    open class Builder : SourceSsai.Builder() {

        var apiKey: String? = null

        var authToken: String? = null

        var live = false

        var assetKey: String? = null

        var contentSourceId: String? = null

        var videoId: String? = null

        var adTagParameters: MutableMap<String, String> = mutableMapOf()

        /**
         * Apply properties of a Google Dynamic Ad insertion configuration.
         */
        open fun applyFrom(source: SourceSsaiGoogleDai) {
            apiKey = source.apiKey
            authToken = source.authToken
            live = source.live
            assetKey = source.assetKey
            contentSourceId = source.contentSourceId
            videoId = source.videoId
            // A mutable copy is made so that editing the builder never changes the source
            // configuration.
            adTagParameters = source.adTagParameters.toMutableMap()
        }

        override fun build() = SourceSsaiGoogleDai(this)
    }
}
