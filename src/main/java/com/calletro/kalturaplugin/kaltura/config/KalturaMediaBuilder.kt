/*
 * Converts a parsed playable item into Kaltura media objects and applies its ad settings.
 * buildMediaEntry makes a PKMediaEntry for direct playback from source URLs, while the OTT and OVP
 * builders make provider options that carry only an id and a start position. configure then pushes
 * an IMA config onto the player.
 */
package com.calletro.kalturaplugin.kaltura.config

import android.text.TextUtils
import com.calletro.kalturaplugin.kaltura.PlayerKaltura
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

    private fun buildPKMediaOptions(sources: List<Source>): MutableList<PKMediaSource> {
        val mediaSources = ArrayList<PKMediaSource>(sources.size)
        sources.forEach { source ->
            val options = PKMediaSource().apply {
                id = source.id
                url = source.url
                // The media format is inferred from the source URL.
                mediaFormat = PKMediaFormat.valueOfUrl(this.url)
                drmData = mapDrm(source.drm)
            }
            mediaSources.add(options)
        }
        return mediaSources
    }

    private fun mapDrm(drm: List<Map<String, String>>?): MutableList<PKDrmParams>? {
        // Null or empty DRM lists give null drmData rather than an empty list.
        if (drm.isNullOrEmpty()) {
            return null
        }
        val drmParams = ArrayList<PKDrmParams>(drm.size)
        drm.forEach {
            // Each DRM map must contain licenseUri and scheme; a missing key throws here, and a
            // scheme name not in PKDrmParams.Scheme makes valueOf throw.
            val licenseUri = it["licenseUri"]!!
            val scheme = it["scheme"]!!
            val pkDrmParams = PKDrmParams(licenseUri, PKDrmParams.Scheme.valueOf(scheme))
            drmParams.add(pkDrmParams)
        }
        return drmParams
    }


    fun buildMediaEntry(playableData: ParsedPlayableData): PKMediaEntry {
        val entry = PKMediaEntry()
        with(entry) {
            mediaType = if (playableData.isLive) {
                PKMediaEntry.MediaEntryType.Live
            } else {
                PKMediaEntry.MediaEntryType.Vod
            }

            entry.id = playableData.entryId

            // Without sources, a single HLS source is made that has the entry id as its id and no
            // URL.
            entry.sources = if (playableData.sources.isNullOrEmpty()) {
                PKMediaSource().apply {
                    id = playableData.entryId
                    mediaFormat = PKMediaFormat.hls

                }.let {
                    listOf(it)
                }
            } else {
                buildPKMediaOptions(playableData.sources!!)
            }
        }


        return entry
    }

    fun buildOttMediaOptions(playable: ParsedPlayableData): OTTMediaOptions {
        // A non-numeric id only logs a warning; the options are still built with it.
        if (!TextUtils.isDigitsOnly(playable.entryId)) {
            APLogger.warn(
                    "PlayerKaltura",
                    "OTT media ID must be a number, got ${playable.entryId}, please check the feed")
        }

        return OTTMediaOptions(OTTMediaAsset().apply {
            assetId = playable.entryId
            setFormats(playable.formats)
            ks = PlayerKaltura.KS
            protocol = "https"
        }).apply {
            // A missing start position means playback starts at 0.
            startPosition = playable.startPosition ?: 0
        }
    }

    fun buildOvpMediaOptions(playable: ParsedPlayableData): OVPMediaOptions {
        return OVPMediaOptions(OVPMediaAsset().apply {
            entryId = playable.entryId
            // OVP assets are built without a KS, unlike the OTT path, which uses PlayerKaltura.KS.
            ks = null
        }).apply {
            startPosition = playable.startPosition ?: 0
        }
    }

    fun configure(player: KalturaPlayer, playableData: ParsedPlayableData) {
        var config: IMAConfig? = null
        // An ad tag URL wins over an inline ads response; with neither, the player's IMA config is
        // left unchanged.
        if (playableData.adUrl != null) {
            config = IMAConfig().apply {
                adTagUrl = playableData.adUrl
            }
        } else if (playableData.adsResponse != null) {
            config = IMAConfig().apply {
                adTagResponse = playableData.adsResponse
            }
        }

        config?.let {
            it.enableDebugMode(APDebugUtil.getIsInDebugMode())
            player.updatePluginConfig(IMAPlugin.factory.name, it)
        }
    }
}
