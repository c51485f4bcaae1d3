/*
 * Provides fixed ParsedPlayableData fixtures and partner ids for debugging playback without a real
 * entry map. Each fixture wraps a single Source whose id is also passed as the first argument of
 * ParsedPlayableData. The basic fixtures carry a direct URL, with one also carrying a Widevine DRM
 * entry, while the OTT and OVP ones carry only a media id through asSource.
 */
package com.calletro.kalturaplugin.debug

import com.calletro.kalturaplugin.config.ParsedPlayableData
import com.calletro.kalturaplugin.config.Source

object TestSourceProvider {
    /**
     * Partner ids are compile-time constants, so they can be used in annotations and string
     * templates.
     */
    const val BasicPartnerID = 2215841
    const val OVPPartnerID = 2215841
    const val OTTPartnerID = 3009

    /**
     * Builds a fixture with only an id, leaving URL, MIME type and DRM null.
     */
    private fun asSource(mediaID: String) : ParsedPlayableData {
        val source = Source(mediaID)
        val data = ParsedPlayableData(source.id, listOf(source))
        return data
    }

    /**
     * Ad tag URL that asks for a VMAP response through output=vmap.
     */
    const val testVMAP = "https://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/124319096/external/ad_rule_samples&ciu_szs=300x250&ad_rule=1&impl=s&gdfp_req=1&env=vp&output=vmap&unviewed_position_start=1&cust_params=deployment%3Ddevsite%26sample_ar%3Dpremidpost&cmsid=496&vid=short_onecue&correlator="

    fun getBasicSource(): ParsedPlayableData {
        // The URL's "entryId/" segment matches the source id, so getEntryIdFromUrl in
        // PlayableDataParser would extract the same value.
        val source = Source("1_85xg1aem", url = "https://cfvod.kaltura.com/pd/p/1734751/sp/173475100/serveFlavor/entryId/1_85xg1aem/v/11/flavorId/1_n070l9ib/name/a.mp4")
        val data = ParsedPlayableData(source.id, listOf(source))
        return data
    }

    fun getBasicDRMSource(): ParsedPlayableData {
        // Each DRM entry is a map with "scheme" and "licenseUri" keys, the shape that Source.drm
        // expects.
        val source = Source("1_f93tepsn", url = "https://cdnapisec.kaltura.com/p/2222401/sp/2222401/playManifest/entryId/1_f93tepsn/flavorIds/1_7cgwjy2a,1_xc3jlgr7,1_cn83nztu,1_pgoeohrs/deliveryProfileId/9902/protocol/https/format/mpegdash/manifest.mpd", drm = listOf(
            mapOf(
                "scheme" to "WidevineCENC",
                "licenseUri" to "https://udrm.kaltura.com/cenc/widevine/license?custom_data=eyJjYV9zeXN0ZW0iOiJPVlAiLCJ1c2VyX3Rva2VuIjoiZGpKOE1qSXlNalF3TVh6b2V2VHpyZ0VrZktYSHN5LVZkTmhqSFZneTZaWktuRk5EOGdUSWsybkxTUDJqNlRrNnliRWtPTlBOVUNHUmdIVlZaZ0xwT2FBRzY0MGpjU2RWOWpDWHY2WV9LaTN2bUVnZ2UxTnBEVmlfM2c9PSIsImFjY291bnRfaWQiOjIyMjI0MDEsImNvbnRlbnRfaWQiOiIxX2Y5M3RlcHNuIiwiZmlsZXMiOiIxXzdjZ3dqeTJhLDFfeGMzamxncjcsMV9jbjgzbnp0dSwxX3Bnb2VvaHJzIn0%3D&signature=inAEnW1GSoznJzKz21vl3YBdG2g%3D"
            )
        ))
        val data = ParsedPlayableData(source.id, listOf(source))
        return data
    }

    // test ottplus custom partner endpoint

    const val onePlusOTTPartnerID = 3223
    const val onePlusOTTUrl = "https://${onePlusOTTPartnerID}.frs1.ott.kaltura.com/"

    fun onePlusOTTSource(): ParsedPlayableData {
        return asSource("2818621")
    }

    fun onePlusOTTDRMSource(): ParsedPlayableData {
        return asSource("2855619")
    }

    // ott

    fun getOVPSource(): ParsedPlayableData {
        return asSource("1_w9zx2eti")
    }

    fun getOTTSource0(): ParsedPlayableData {
        return asSource("548576")
    }

    fun getOTTSource1(): ParsedPlayableData {
        return asSource("548579")
    }
}
