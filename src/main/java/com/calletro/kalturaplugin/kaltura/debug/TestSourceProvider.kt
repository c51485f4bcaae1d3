/*
 * Builds fixed ParsedPlayableData fixtures for debug playback, alongside partner IDs, an OTT base
 * URL and an ad-rule VMAP tag URL. Most sources pass a bare entry id through asSource, which wraps
 * it in a one-element list. BasicSource and BasicDRMSource build their Source by hand with a
 * direct media URL, and the DRM one adds a license description. Each source is a function or a
 * getter, so every access builds a new object rather than sharing one instance.
 */
package com.calletro.kalturaplugin.kaltura.debug

import com.calletro.kalturaplugin.kaltura.config.ParsedPlayableData
import com.calletro.kalturaplugin.kaltura.config.Source

object TestSourceProvider {

    const val OVPPartnerID = 2215841
    const val OTTPartnerID = 3009
    /**
     * Holds the same value as OVPPartnerID.
     */
    const val BasicPartnerID = 2215841
    const val onePlusOTTUrl = "https://3223.frs1.ott.kaltura.com/"
    const val onePlusOTTPartnerID = 3223

    const val testVMAP = "https://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/124319096/external/ad_rule_samples&ciu_szs=300x250&ad_rule=1&impl=s&gdfp_req=1&env=vp&output=vmap&unviewed_position_start=1&cust_params=deployment%3Ddevsite%26sample_ar%3Dpremidpost&cmsid=496&vid=short_onecue&correlator="

    /**
     * Builds a Source from only an id string and returns a ParsedPlayableData keyed by that
     * Source's id, with the Source as its only list element.
     */
    private fun asSource(source: String): ParsedPlayableData {
        Source(source).let {
            return ParsedPlayableData(it.id, listOf(it))
        }
    }

    fun onePlusOTTSource(): ParsedPlayableData {
        return asSource("2818621")
    }

    fun onePlusOTTDRMSource(): ParsedPlayableData {
        return asSource("2855619")
    }

    val OVPSource: ParsedPlayableData
        get() = asSource("1_w9zx2eti")
    val OTTSource0: ParsedPlayableData
        get() {
            return asSource("548576")
        }

    val BasicSource: ParsedPlayableData
        get() {
            // Unlike asSource, this passes null as the second argument and a progressive MP4 URL
            // as the third.
            val source = Source(
                "1_85xg1aem",
                null,
                "https://cfvod.kaltura.com/pd/p/1734751/sp/173475100/serveFlavor/entryId/1_85xg1aem/v/11/flavorId/1_n070l9ib/name/a.mp4"
            )

            return ParsedPlayableData(
                source.id,
                listOf(source)
            )
        }

    //widewine
    val BasicDRMSource: ParsedPlayableData
        get() {
            // Uses a DASH manifest URL plus a fourth argument: a list holding one map that pairs a
            // "scheme" of WidevineCENC with a "licenseUri".
            val source = Source(
                "1_f93tepsn",
                null,
                "https://cdnapisec.kaltura.com/p/2222401/sp/2222401/playManifest/entryId/1_f93tepsn/flavorIds/1_7cgwjy2a,1_xc3jlgr7,1_cn83nztu,1_pgoeohrs/deliveryProfileId/9902/protocol/https/format/mpegdash/manifest.mpd",
                listOf(
                    mapOf(
                        "scheme" to "WidevineCENC",
                        "licenseUri" to "https://udrm.kaltura.com/cenc/widevine/license?custom_data=YOUR_CUSTOM_DATA&signature=YOUR_SIGNATURE"
                    )
                )
            )
            return ParsedPlayableData(
                source.id,
                listOf(source)
            )
        }

    val OTTSource1: ParsedPlayableData
        get() {
            return asSource("548579")
        }
}
