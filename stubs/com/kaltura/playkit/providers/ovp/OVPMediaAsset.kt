/* Stand-in for Kaltura's OVP media provider (see tvplayer/KalturaPlayer.kt): the entry to load. */
package com.kaltura.playkit.providers.ovp

class OVPMediaAsset {
    var entryId: String? = null
    var ks: String? = null
}
