/*
 * Stand-in for ExoPlayer's IMA extension (extension-ima), which no registry serves here: builds the
 * "ssai://" URI that names a Google DAI stream request.
 */
package com.google.android.exoplayer2.ext.ima

import android.net.Uri

class ImaServerSideAdInsertionUriBuilder {
    var apiKey: String? = null
    var authToken: String? = null
    var assetKey: String? = null
    var contentSourceId: String? = null
    var videoId: String? = null

    /**
     * Requires no key here, while the real builder throws unless it has an asset key or a content
     * source and video ID.
     */
    fun build(): Uri = Uri.Builder().scheme("ssai").authority("dai.google.com").apply {
        listOf("apiKey" to apiKey, "authToken" to authToken, "assetKey" to assetKey,
            "contentSourceId" to contentSourceId, "videoId" to videoId)
            .forEach { (key, value) -> if (value != null) appendQueryParameter(key, value) }
    }.build()
}
