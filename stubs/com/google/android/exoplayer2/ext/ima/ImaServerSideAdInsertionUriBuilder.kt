/*
 * Stand-in for ExoPlayer's IMA extension (extension-ima), which no registry serves here: builds the
 * "ssai://" URI that names a Google DAI stream request.
 */
package com.google.android.exoplayer2.ext.ima

import android.net.Uri

class ImaServerSideAdInsertionUriBuilder {
    private var apiKey: String? = null
    private var authToken: String? = null
    private var assetKey: String? = null
    private var contentSourceId: String? = null
    private var videoId: String? = null

    fun setApiKey(apiKey: String?) = apply { this.apiKey = apiKey }

    fun setAuthToken(authToken: String?) = apply { this.authToken = authToken }

    fun setAssetKey(assetKey: String?) = apply { this.assetKey = assetKey }

    fun setContentSourceId(contentSourceId: String?) = apply { this.contentSourceId = contentSourceId }

    fun setVideoId(videoId: String?) = apply { this.videoId = videoId }

    /**
     * Adds whichever values are set and skips ExoPlayer's check for an asset key, or a content
     * source and video id pair.
     */
    fun build(): Uri = Uri.Builder().scheme("ssai").authority("dai.google.com").apply {
        listOf("apiKey" to apiKey, "authToken" to authToken, "assetKey" to assetKey,
            "contentSourceId" to contentSourceId, "videoId" to videoId)
            .forEach { (key, value) -> if (value != null) appendQueryParameter(key, value) }
    }.build()
}
