/*
 * Turns a ParsedPlayableData into what a KalturaPlayer needs. That is either a hand-built
 * PKMediaEntry from the listed sources, or OTT or OVP provider options keyed by the entry id.
 * configure then updates the IMA plugin with an ad tag URL or an inline ad response. Sources and
 * their DRM maps are translated one to one, keeping their order.
 */
package com.calletro.kalturaplugin.config

import android.text.TextUtils
import com.calletro.kalturaplugin.PlayerKaltura
import com.calletro.util.APDebugUtil
import com.calletro.util.APLogger
import com.kaltura.playkit.PKDrmParams
import com.kaltura.playkit.PKMediaEntry
import com.kaltura.playkit.PKMediaFormat
import com.kaltura.playkit.PKMediaSource
import com.kaltura.playkit.plugins.ima.IMAConfig
import com.kaltura.playkit.plugins.ima.IMAPlugin
import com.kaltura.playkit.providers.ott.OTTMediaAsset
import com.kaltura.playkit.providers.ovp.OVPMediaAsset
import com.kaltura.tvplayer.KalturaPlayer
import com.kaltura.tvplayer.OTTMediaOptions
import com.kaltura.tvplayer.OVPMediaOptions

object KalturaMediaBuilder {

    /**
     * Inside apply, url is the value just copied from the source, so the media format is derived
     * from that URL. Each source's DRM list goes through mapDrm.
     */
    private fun buildPKMediaOptions(sources: List<Source>): List<PKMediaSource> {
        val pks = ArrayList<PKMediaSource>(sources.size)
        sources.forEach {
            PKMediaSource().apply {
                id = it.id
                url = it.url
                mediaFormat = PKMediaFormat.valueOfUrl(url)
                drmData = mapDrm(it.drm)
                pks.add(this)
            }
        }
        return pks
    }

    /**
     * Null or empty input gives null, not an empty list. Each map must hold licenseUri and scheme,
     * or !! throws NullPointerException. The scheme must spell an enum constant exactly, or
     * valueOf throws IllegalArgumentException.
     */
    private fun mapDrm(drm: List<Map<String, String>>?): List<PKDrmParams>? {
        if (drm == null || drm.isEmpty()) return null
        val params = ArrayList<PKDrmParams>(drm.size)
        drm.forEach {
            val licenseUri = it["licenseUri"]!!
            val scheme =
                PKDrmParams.Scheme.valueOf(it["scheme"]!!)
            params.add(PKDrmParams(licenseUri, scheme))
        }
        return params
    }

    fun buildMediaEntry(playableData: ParsedPlayableData): PKMediaEntry {
        return PKMediaEntry().apply {
            mediaType = if (playableData.isLive)
                PKMediaEntry.MediaEntryType.Live
            else
                PKMediaEntry.MediaEntryType.Vod

            id = playableData.entryId
            // Without sources, one HLS source is made that carries only the entry id and no URL.
            sources = if (playableData.sources.isNullOrEmpty()) {
                listOf(PKMediaSource().apply {
                    id = playableData.entryId
                    mediaFormat = PKMediaFormat.hls
                })
            } else {
                // The value is non-null here because the branch above handles null and empty
                // lists.
                buildPKMediaOptions(playableData.sources!!)
            }
        }
    }

    fun buildOttMediaOptions(playable: ParsedPlayableData): OTTMediaOptions {
        // A non-numeric id only logs a warning; the asset is still built with that id.
        if (!TextUtils.isDigitsOnly(playable.entryId)) {
            APLogger.warn("PlayerKaltura", "OTT media ID must be a number, got ${playable.entryId}, please check the feed")
        }

        val ottAsset = OTTMediaAsset().apply {
            assetId = playable.entryId
            formats = playable.formats
            ks = PlayerKaltura.KS
            protocol = "https"
        }

        return OTTMediaOptions(ottAsset).apply {
            // A missing start position becomes 0.
            startPosition = playable.startPosition ?: 0
        }
    }

    fun buildOvpMediaOptions(playable: ParsedPlayableData): OVPMediaOptions {
        val mediaAsset = OVPMediaAsset().apply {
            entryId = playable.entryId
            // OVP assets are requested without a KS
            ks = null
        }

        return OVPMediaOptions(mediaAsset).apply {
            startPosition = playable.startPosition ?: 0
        }
    }

    /**
     * adUrl takes precedence when both ad fields are set. With neither set, the player's plugin
     * config is left as it was. Debug mode follows the app's debug flag.
     */
    fun configure(player: KalturaPlayer, playableData: ParsedPlayableData) {
        val imaConfig = when {
            playableData.adUrl != null -> {
                IMAConfig().apply {
                    adTagUrl = playableData.adUrl
                }
            }
            playableData.adsResponse != null -> {
                IMAConfig().apply {
                    adTagResponse = playableData.adsResponse
                }
            }
            else -> null
        }
        imaConfig?.apply {
            enableDebugMode(APDebugUtil.getIsInDebugMode())
            val pluginFactory = IMAPlugin.factory
            val pluginName = pluginFactory.name
            player.updatePluginConfig(pluginName, this)
        }
    }
}
