/* Stand-in for Kaltura's OTT media provider (see tvplayer/KalturaPlayer.kt): the asset to load. */
package com.kaltura.playkit.providers.ott

class OTTMediaAsset {
    var assetId: String? = null
    var ks: String? = null
    var protocol: String? = null
    var requestedFormats: List<String>? = null

    fun setFormats(formats: List<String>?) {
        requestedFormats = formats
    }
}
